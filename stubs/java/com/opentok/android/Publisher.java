/*
 * Stand-in of the video service's publisher builder (see PublisherKit).
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    private Publisher(Builder builder) {
        super(builder.name, builder.capturer, builder.renderer);
    }

    public static class Builder {
        private String name;
        private BaseVideoCapturer capturer;
        private BaseVideoRenderer renderer;

        /**
         * The context is ignored, and unlike in the SDK, no default camera capturer or renderer is
         * made here.
         */
        public Builder(Context context) {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Publisher build() {
            return new Publisher(this);
        }
    }
}
