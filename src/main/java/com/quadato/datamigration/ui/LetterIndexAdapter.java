/*
 * Builds a letter index for an action's detail list that a fast-scroll bar can query. buildIndex
 * records, for each distinct initial, the position of the first item that has it and a section
 * label. Given a fraction p, letterAt picks a character from the scroll_letter string, and d and b
 * turn it into the nearest letter that has items and into that letter's list position.
 */
package com.quadato.datamigration.ui;

import android.content.Context;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;

import flyme.support.v7.widget.RecyclerFastScrollLetter;

import java.util.HashMap;
import java.util.Map;

public class LetterIndexAdapter extends ActionDetailAdapter implements RecyclerFastScrollLetter.c_2 {
    private final Map<String, Integer> letterToPosition = new HashMap<>();
    private Map<String, String> letterToText = new HashMap<>();
    private String letters;

    public LetterIndexAdapter(Context context, ActionBase action) {
        super(context, action);

        letters = this.context.getString(R.string.scroll_letter);

        buildIndex();
    }

    /**
     * Limits value to the range min to max.
     */
    private float clamp(float min, float max, float value) {
        return Math.min(Math.max(min, value), max);
    }

    private String letterAt(float p) {
        return String.valueOf(letters.charAt(indexForFraction(p)));
    }

    /**
     * The first item with each initial wins, so detailItems is expected to be grouped by initial.
     * Section labels are handed out in the order initials first appear and wrap around with the
     * modulo: with 3 sections, the fourth new initial gets sections[0] again.
     */
    private void buildIndex() {
        String[] sections = context.getResources().getStringArray(R.array.letter_sections);
        int letterCount = 0;
        for (int i = 0; i < detailItems.size(); i++) {
            String key = String.valueOf(detailItems.get(i).initial);
            if (letterToPosition.get(key) == null) {
                letterToPosition.put(key, i);
                letterToText.put(key, sections[letterCount % sections.length]);
                letterCount++;
            }
        }
    }

    @Override
    public int b(float p) {
        String letter = d(p);
        Integer position = letterToPosition.get(letter);
        if (position == null) {
            position = 0;
        }
        return position;
    }

    @Override
    public String d(float p) {
        String letter = letterAt(p);
        Integer position = letterToPosition.get(letter);
        if (position == null) {
            String candidate = null;
            for (int i = letters.indexOf(letter) - 1; i >= 0; i--) {
                candidate = String.valueOf(letters.charAt(i));
                position = letterToPosition.get(candidate);
                if (position != null) {
                    break;
                }
            }
            if (position == null) {
                candidate = String.valueOf(detailItems.get(0).initial);
            }
            letter = candidate;
        }
        return letter;
    }

    private int indexForFraction(float p) {
        // Maps p onto a character index and clamps it. With 20 letters, p = 0.5 gives 10, and p =
        // 1.0 gives 20, which is clamped to 19.
        return (int) clamp(0, letters.length() - 1, p * letters.length());
    }

    /**
     * Returns the adapter's own map, so changes made by the caller affect later lookups.
     */
    public Map<String, String> getLetterTexts() {
        return letterToText;
    }
}
