// Stand-in for the LiveChat SDK's chat window configuration: licence, group and visitor data.
package com.livechatinc.inappchat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChatWindowConfiguration {
    private final String licenceNumber;
    final String groupId;
    final String visitorName;
    final String visitorEmail;
    private final Map<String, String> customParameters;

    public ChatWindowConfiguration(String licenceNumber, String groupId, String visitorName, String visitorEmail,
                                   Map<String, String> customParameters) {
        this.licenceNumber = licenceNumber;
        this.groupId = groupId;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.customParameters = customParameters != null
                ? Collections.unmodifiableMap(new HashMap<>(customParameters)) : Collections.<String, String>emptyMap();
    }
}
