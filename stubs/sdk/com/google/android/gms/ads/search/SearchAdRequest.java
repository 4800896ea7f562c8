// Stand-in for the Google Mobile Ads SDK, used so the app runs without the ad service.
package com.google.android.gms.ads.search;

import android.graphics.Color;

/**
 * A search ad request. Its query and colours shape the stand-in ad; the other settings do not.
 */
public class SearchAdRequest {
    final String query;
    final int backgroundColor;
    final int headerTextColor;
    final int descriptionTextColor;

    private SearchAdRequest(Builder builder) {
        query = builder.query;
        backgroundColor = builder.backgroundColor;
        headerTextColor = builder.headerTextColor;
        descriptionTextColor = builder.descriptionTextColor;
    }

    public static class Builder {
        private String query;
        private int backgroundColor = Color.WHITE;
        private int headerTextColor = Color.BLACK;
        private int descriptionTextColor = Color.BLACK;

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setHeaderTextColor(int color) {
            headerTextColor = color;
            return this;
        }

        public Builder setDescriptionTextColor(int color) {
            descriptionTextColor = color;
            return this;
        }

        public Builder setAnchorTextColor(int color) {
            return this;
        }

        public Builder setCustomChannels(String channels) {
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public SearchAdRequest build() {
            return new SearchAdRequest(this);
        }
    }
}
