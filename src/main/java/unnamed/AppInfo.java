package unnamed;

import org.json.JSONObject;

/**
 * 应用目录的一个应用：图标、名称、简介、链接、包名、状态（非 0 为暂停）、是否可下载安装。
 */
public class AppInfo {
    public int id;
    public String name;
    public String hit;
    public String imageUrl;
    public String url;
    public String packageName;
    public int status;
    public boolean finished;

    /** 从服务端返回的一项读取（键名与其余接口一样是隐藏文字） */
    public AppInfo(JSONObject obj) {
        id = obj.optInt(StringDecoder.decode("", ""));
        name = obj.optString(StringDecoder.decode("", ""));
        hit = obj.optString(StringDecoder.decode("", ""));
        imageUrl = obj.optString(StringDecoder.decode("", ""));
        url = obj.optString(StringDecoder.decode("", ""));
        packageName = obj.optString(StringDecoder.decode("", ""));
        status = obj.optInt(StringDecoder.decode("", ""));
        finished = obj.optBoolean(StringDecoder.decode("", ""));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHit() {
        return hit;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getStatus() {
        return status;
    }

    public boolean isFinished() {
        return finished;
    }
}
