package life.axis.axisblinds.common;

/**
 * One item of ImageWithCaptionAdapter: an image and a caption resource, and whether it is selected.
 */
public class ImageWithCaption {
    private int imageRes;
    private int captionRes;
    private boolean selected;

    public ImageWithCaption(int imageRes, int captionRes) {
        this.imageRes = imageRes;
        this.captionRes = captionRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getCaptionRes() {
        return captionRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
