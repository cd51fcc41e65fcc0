/*
 * Builds an in-memory catalogue of paintings from the asset folders under "category" and tracks
 * which painting the user is on in each category. init must run first: it lists each category
 * folder, parses each entry name into a Painting and sorts each Category by that number. The get
 * methods then read the saved list position from SharedPreferences, may move it one step and save
 * it, and return the matching Painting, clamped to the last one. Each Painting links back to its
 * Category so it can rebuild the path of its definition XML.
 */
package com.melnemex.jointhedots.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaintingManager {
    public static final String SHARED_PREF_PICASO = "picaso";
    /**
     * Prefix of the per-category position key: the saved index for category "animals" lives under
     * "picaso_category_animals".
     */
    public static final String SHARED_PREF_CATEGORY = "picaso_category_";

    private SharedPreferences sharedPreferences;
    private Context context;
    /**
     * Keyed by asset folder name and empty until init runs, so every lookup expects init to have
     * run and the category to exist.
     */
    private Map<String, Category> categories = new HashMap<>();

    public PaintingManager(SharedPreferences prefs, Context context) {
        sharedPreferences = prefs;
        this.context = context;
    }

    public void init() {
        AssetManager assetManager = context.getAssets();

        try {
            String[] categoryNames = assetManager.list("category");

            for (String categoryName : categoryNames) {
                Category category = new Category(categoryName);
                categories.put(categoryName, category);

                String[] paintingNames = assetManager.list("category/"+categoryName);
                for (String paintingName : paintingNames) {
                    // An entry name needs at least three underscore-separated parts with a number
                    // first: "03_cat_simple" gives index 3, name "cat", model "simple"; any
                    // further parts are ignored.
                    String[] tokens = paintingName.split("_");
                    Painting p = new Painting(Integer.parseInt(tokens[0]), tokens[1], tokens[2]);
                    category.add(p);
                    p.setCategory(category);
                }

                // Sorting after all adds puts paintings in ascending number order, whatever order
                // list returned them in, so the saved position walks them in that order.
                category.sort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Painting getPainting(String category) {
        int index = sharedPreferences.getInt(SHARED_PREF_CATEGORY + category, 0);
        Category categoryData = categories.get(category);
        List<Painting> paintings = categoryData.getPaintings();
        // A saved index past the end, such as 7 in a five-painting list, yields the last painting;
        // the category must hold at least one painting.
        return index < paintings.size() ? paintings.get(index) : paintings.get(paintings.size()-1);
    }

    public Painting getNextPainting(String category) {
        int index = sharedPreferences.getInt(SHARED_PREF_CATEGORY + category, 0);
        Category categoryData = categories.get(category);
        List<Painting> paintings = categoryData.getPaintings();
        // Advances only when a next painting exists: with five paintings and a saved index of 4,
        // nothing is written and painting 4 is returned again.
        if (index+1 < paintings.size()) {
            ++index;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SHARED_PREF_CATEGORY + category, index);
            editor.commit();
        }
        return index < paintings.size() ? paintings.get(index) : paintings.get(paintings.size()-1);
    }

    public Painting getPreviousPainting(String category) {
        int index = sharedPreferences.getInt(SHARED_PREF_CATEGORY + category, 0);
        Category categoryData = categories.get(category);
        List<Painting> paintings = categoryData.getPaintings();
        // Stops at the first painting; a saved index beyond the end, such as 7 of 5, drops by one
        // per call, to 6, and the last painting is still returned.
        if (index > 0) {
            --index;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SHARED_PREF_CATEGORY + category, index);
            editor.commit();
        }
        return index < paintings.size() ? paintings.get(index) : paintings.get(paintings.size()-1);
    }

    public void resetPaintingPreferences(String category) {
        String prefCategory = SHARED_PREF_CATEGORY + category;
        // Removing the key makes the next read fall back to index 0, the first painting.
        if (sharedPreferences.contains(prefCategory)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(prefCategory);
            editor.commit();
        }
    }

    public static class Painting {
        private int index;
        private String name;
        private String model;
        private Category category;

        public Painting(int index, String name, String model) {
            this.index = index;
            this.name = name;
            this.model = model;
        }

        public Category getCategory() {
            return category;
        }

        public void setCategory(Category category) {
            this.category = category;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Rebuilds the asset path from the parsed parts with the number padded to two digits:
         * index 3, "cat", "simple" in "animals" gives
         * "category/animals/03_cat_simple/definition.xml". setCategory must have run first.
         */
        public String getDefinition() {
            return    "category/"
                    + category.getName()
                    + "/"
                    + String.format("%02d", index)
                    + "_"
                    + name
                    + "_"
                    + model
                    + "/definition.xml";
        }
    }

    public static class PaintingComparator implements Comparator<Painting> {
        @Override
        public int compare(Painting p1, Painting p2) {
            return p1.getIndex()-p2.getIndex();
        }
    }

    public static class Category {
        private String name;
        private List<Painting> paintings = new ArrayList<>();

        public Category(String name) {
            this.name = name;
        }

        public void add(Painting painting) {
            paintings.add(painting);
        }

        public void sort() {
            Collections.sort(paintings, new PaintingComparator());
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the live list, so changes made by callers alter the category itself.
         */
        public List<Painting> getPaintings() {
            return paintings;
        }

        public void setPaintings(List<Painting> paintings) {
            this.paintings = paintings;
        }
    }
}
