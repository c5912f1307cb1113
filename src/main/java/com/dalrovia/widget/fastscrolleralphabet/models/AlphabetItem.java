package com.dalrovia.widget.fastscrolleralphabet.models;

/**
 * A letter of the index and the list position of its first item.
 */
public class AlphabetItem {

    private final int position;

    private final String word;

    private boolean active;

    public AlphabetItem(int position, String word, boolean active) {

        this.position = position;
        this.word = word;
        this.active = active;
    }

    public int getPosition() {

        return position;
    }

    public String getWord() {

        return word;
    }

    public boolean isActive() {

        return active;
    }

    public void setActive(boolean active) {

        this.active = active;
    }
}
