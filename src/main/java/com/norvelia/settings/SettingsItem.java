/*
 * Describes one row of the settings list: its display type, title, the UserSettings key it reports
 * when tapped, a description and an enabled flag. Title, type and key are fixed once built through
 * Builder, while description and enabled can change later, as when SettingsFragment updates the
 * chord app row's install text in place.
 */
package com.norvelia.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SettingsItem {

    /**
     * Row kinds; 0 is also what an item gets when withType is never called.
     */
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_SWITCH = 2;
    public static final int TYPE_CHORD_CHARTS_DOWNLOAD = 3;


    private final String title;
    private final int type;
    private final String constant;
    /**
     * Mutable, unlike the fields above, so a row's text can be updated without rebuilding the
     * item.
     */
    private String description;
    private boolean enabled;

    private SettingsItem(Builder builder) {
        title = builder.title;
        type = builder.type;
        constant = builder.constant;
        description = builder.description;
        enabled = builder.enabled;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getConstant() {
        return constant;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static final class Builder {
        private String title;
        private int type;
        /**
         * Defaults to empty rather than null, so callers can call equals on getConstant() for rows
         * built without a key.
         */
        private String constant = "";
        /**
         * Left null unless set, in which case getDescription returns null.
         */
        private String description;
        /**
         * Rows are enabled unless withEnabled(false) is called.
         */
        private boolean enabled = true;

        private Builder() {
        }

        public Builder withTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder withType(int type) {
            this.type = type;
            return this;
        }

        public Builder withConstant(@NonNull String constant) {
            this.constant = constant;
            return this;
        }

        public Builder withDescription(@Nullable String description) {
            this.description = description;
            return this;
        }

        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public SettingsItem build() {
            return new SettingsItem(this);
        }
    }
}
