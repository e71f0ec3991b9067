/*
 * Names the states a photo-selection view can be in.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

public enum ViewState
{
    Unknown,
    Login,
    AlbumList,
    PhotoList
}
