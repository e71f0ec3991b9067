// Stand-in for the LiveChat SDK's new-message model; no chat service runs here, so none is ever made.
package com.livechatinc.inappchat.models;

public class NewMessageModel {
}
