package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

/**
 * A view holder that shows one item of the photo grid: a Photo, an Album or a date tile.
 */
public interface IBinderCustomViewHolder {
    void BinderCustomViewHolder(Object itemDataObj);
}
