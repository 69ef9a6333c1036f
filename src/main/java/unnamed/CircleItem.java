package unnamed;

/**
 * 发现页的一项：热门（标题、图片、链接、链接类型）、分类（标题、图片、链接）或横幅（图片、链接）。
 */
public class CircleItem {
    public String title;
    public String imageUrl;
    public String linkUrl;
    public String linkType;

    public CircleItem(String title, String imageUrl, String linkUrl, String linkType) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.linkType = linkType;
    }

    public CircleItem(String title, String imageUrl, String linkUrl) {
        this(title, imageUrl, linkUrl, null);
    }

    public CircleItem(String imageUrl, String linkUrl) {
        this(null, imageUrl, linkUrl, null);
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkType() {
        return linkType;
    }
}
