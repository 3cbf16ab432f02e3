/*
 * Holds one view configuration: three optional integer values, a tint, three slots named index,
 * extra and position, and a string array, assembled through ViewConfigBuilder. The builder marks
 * unset slots with -1, which the has checks read as absent, and defaults the tint to the
 * colorAccent attribute id, which hasDefaultTint detects. ViewConfig has no setters of its own.
 */
package com.renvevex.lime.hlsdk.views;

import androidx.annotation.IntRange;

public class ViewConfig {

    public ViewConfig(Integer firstValue, Integer secondValue, Integer thirdValue, Integer tint, @IntRange(from = 0) int index,
            @IntRange(from = 0) int extra,
            @IntRange(from = 0) int position, final String[] values) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.tint = tint;
        this.index = index;
        this.extra = extra;
        this.position = position;
        // A null array becomes empty, so getValues never returns null.
        this.values = values == null ? new String[0] : values;
    }

    /**
     * Unboxes the stored Integer; a value left unset in the builder is null, and reading it then
     * throws NullPointerException. The same holds for getSecondValue, getTint and getFirstValue.
     */
    public int getThirdValue() {
        return thirdValue;
    }

    public int getSecondValue() {
        return secondValue;
    }

    public int getPosition() {
        return position;
    }

    public int getExtra() {
        return extra;
    }

    public int getIndex() {
        return index;
    }

    public String[] getValues() {
        return values;
    }

    public int getTint() {
        return tint;
    }

    public int getFirstValue() {
        return firstValue;
    }

    /**
     * -1, the builder default, means not set; 0 counts as set.
     */
    public boolean hasPosition() {
        return position >= 0;
    }

    public boolean hasExtra() {
        return extra >= 0;
    }

    public boolean hasIndex() {
        return index >= 0;
    }

    /**
     * True unless setTint supplied a different value; it compares attribute ids, not resolved
     * colors.
     */
    public boolean hasDefaultTint() {
        return tint == android.R.attr.colorAccent;
    }

    private final Integer firstValue;
    private final @IntRange(
            from = 0) int index;
    private final @IntRange(
            from = 0) int extra;
    private final @IntRange(
            from = 0) int position;
    private Integer secondValue;
    private String[] values;
    private Integer thirdValue;
    private final Integer tint;

    /**
     * Its fields are public and can also be assigned directly; build passes them through
     * unchanged.
     */
    public static class ViewConfigBuilder {
        public Integer firstValue;
        public Integer secondValue;
        public Integer thirdValue;
        public Integer tint = android.R.attr.colorAccent;
        /**
         * -1 is the unset marker read by hasIndex, hasExtra and hasPosition.
         */
        public int index = -1;
        public int extra = -1;
        public int position = -1;
        public String[] values;

        public ViewConfigBuilder setFirstValue(Integer value) {
            firstValue = value;
            return this;
        }

        public ViewConfigBuilder setIndex(int index) {
            this.index = index;
            return this;
        }

        public ViewConfigBuilder setTint(Integer tint) {
            this.tint = tint;
            return this;
        }

        public ViewConfigBuilder setSecondValue(Integer value) {
            secondValue = value;
            return this;
        }

        public ViewConfig build() {
            return new ViewConfig(firstValue, secondValue, thirdValue, tint, index, extra, position, values);
        }

        public ViewConfigBuilder setPosition(@IntRange(
                from = 0) int position) {
            this.position = position;
            return this;
        }

        public ViewConfigBuilder setExtra(@IntRange(
                from = 0) int position) {
            this.extra = position;
            return this;
        }

        /**
         * Sets the index and its strings together; called with no strings, values becomes an empty
         * array.
         */
        public ViewConfigBuilder setIndexAndValues(int index, String... values) {
            this.index = index;
            this.values = values;
            return this;
        }

        public ViewConfigBuilder setThirdValue(Integer thirdValue) {
            this.thirdValue = thirdValue;
            return this;
        }
    }
}
