package com.tt.inovanex.data;

/**
 * The station's display flags from its config: "metadata" and "show_image".
 */
public class Config {

    /**
     * HomePresenter defaults both to true when the stored config lacks them.
     */
    public boolean showMeta;
    public boolean showImg;

    public Config(boolean showMeta, boolean showImg) {
        this.showMeta = showMeta;
        this.showImg = showImg;
    }
}
