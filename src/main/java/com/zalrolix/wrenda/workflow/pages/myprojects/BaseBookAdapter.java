package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalrolix.wrenda.mode.PhotoBookManager;

import java.util.List;

/**
 * Base of the book list adapters of my projects: the edit (delete selection) mode and the row
 * that shows the gray pressed cover.
 */
public abstract class BaseBookAdapter extends ArrayAdapter<PhotoBookManager.PhotoBookInfo> {

    public enum EditMode {
        NO_EDIT_MODE,
        INITIALIZED_EDIT_MODE,
        EDIT_MODE
    }

    /**
     * The row drawn with the gray cover, or -1 for none.
     */
    protected int selectedPosition = -1;

    public BaseBookAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void setGrayPosition(int position) {
        selectedPosition = position;
    }

    public abstract void refresh(List<PhotoBookManager.PhotoBookInfo> photoBookInfos);

    public abstract void refresh();

    public abstract void setEditMode(EditMode editMode);

    public abstract void clearAlldeleteChecked();
}
