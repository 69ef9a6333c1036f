/*
 * Keeps a list of ServerEntry records and a list of keyword strings, both loaded from SpHelper in
 * the constructor. Records come from a stored JSON array and keywords from splitting a delimited
 * string. Removing a record adds its name to keywords, and importRecords skips any new entry whose
 * name is in keywords, so removed entries stay out of later imports. saveRecords writes every
 * record change back at once, and getInstance lazily creates one shared instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistory {
    public static volatile SearchHistory instance;
    public List records;
    public ArrayList keywords;

    public SearchHistory() {
        // records is always null in a new object, so this branch runs on every construction. On
        // malformed JSON, the entries parsed before the error are kept and the rest are dropped.
        if (records == null) {
            records = new ArrayList<ServerEntry>();
            String recs = SpHelper.getInstance().getString(
                    StringDecoder.decode("", ""), null);
            if (!AppUtils.isBlank(recs)) {
                try {
                    JSONArray array = new JSONArray(recs);
                    for (int i = 0; i < array.length(); i++) {
                        ServerEntry entry = new ServerEntry(array.getJSONObject(i));
                        records.add(entry);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            recs = SpHelper.getInstance().getString(
                    StringDecoder.decode("", ""), null);
            if (!AppUtils.isBlank(recs)) {
                // split treats the decoded delimiter as a regular expression. Wrapping the result
                // of Arrays.asList in an ArrayList lets keywords grow later.
                String[] arrays = recs.split(StringDecoder.decode("", ""));
                keywords = new ArrayList<>(Arrays.asList(arrays));
            } else {
                keywords = new ArrayList<>();
            }

        }
    }

    public static SearchHistory getInstance() {
        if (instance == null) {
            synchronized (SearchHistory.class) {
                if (instance == null) {
                    instance = new SearchHistory();
                }
            }
        }
        return instance;
    }


    public void addRecord(String url, String name) {
        ServerEntry record = new ServerEntry(url, name);
        records.add(record);
        saveRecords();
    }

    public void removeRecord(int index) {
        // An index out of range throws before anything is saved. The removed entry's name is added
        // to keywords so importRecords will not bring it back.
        ServerEntry record = (ServerEntry) records.remove(index);
        keywords.add(record.getName());

        SpHelper.getInstance().saveString(
                StringDecoder.decode("", ""), serializeKeywords());
        saveRecords();
    }

    public List getRecords() {
        return records;
    }

    public String serializeKeywords() {
        if (keywords == null || keywords.isEmpty()) {
            return null;
        }
        // Joins keywords with the same decoded delimiter the constructor splits on, so the value
        // loads back as long as no keyword contains it. An empty or null list gives null.
        StringBuilder sb = new StringBuilder((String) keywords.get(0));
        for (int i = 1; i < keywords.size(); i++) {
            sb.append(StringDecoder.decode("", "")).append((String) keywords.get(i));
        }
        return sb.toString();
    }

    public ServerEntry findRecord(String name) {
        if (AppUtils.isBlank(name)) {
            return null;
        }

        if (records != null && !records.isEmpty()) {
            for (ServerEntry each : (List<ServerEntry>) records) {
                // Returns the first record with an exact, case-sensitive name match; a blank name
                // always misses.
                if (name.equals(each.getName())) {
                    return each;
                }
            }
        }
        return null;
    }

    public boolean containsKeyword(String keyword) {
        if (keywords == null || keywords.isEmpty()) {
            return false;
        }
        return keywords.contains(keyword);
    }


    /**
     * An imported name that already exists updates host and url in place. A new name not in
     * keywords is inserted at its index in the imported array when the list is long enough,
     * otherwise appended. Example: with 2 records, three new names land at 0, 1 and 2. A JSON
     * error partway through keeps earlier changes in memory but skips the save, message 1006 and
     * the upgradeShown flag.
     */
    public void importRecords(String recordsData) {
        try {
            JSONArray array = new JSONArray(recordsData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                ServerEntry imported = new ServerEntry(jsonObject);
                ServerEntry existed = findRecord(imported.getName());
                // 如果已经存在，则更新配置。
                if (existed != null) {
                    existed.setHost(imported.getHost());
                    existed.setUrl(imported.getUrl());
                } else if (!containsKeyword(imported.getName())) {
                    if (records.size() > i)
                        records.add(i, imported);
                    else
                        records.add(imported);
                }

            }
            saveRecords();
            AppBootstrap.sendEmptyMessage(1006);
            AppBootstrap.upgradeShown = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveRecords() {
        // An empty or null list stores an empty string rather than removing the key, and the
        // constructor's blank check reads that back as no records. Entries whose toJson throws are
        // left out of the array.
        if (records != null && !records.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ServerEntry e : (List<ServerEntry>) records) {
                try {
                    array.put(e.toJson());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            SpHelper.getInstance().saveString(
                    StringDecoder.decode("", ""), array.toString());
        } else {
            SpHelper.getInstance().saveString(
                    StringDecoder.decode("", ""), "");
        }
    }

}
