/*
 * Stand-in of the video service's subscriber builder (see SubscriberKit).
 */
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {
    private Subscriber(Stream stream, BaseVideoRenderer renderer) {
        super(stream, renderer);
    }

    public static class Builder {
        private final Stream stream;
        private BaseVideoRenderer renderer;

        /**
         * The context is ignored here, so with no renderer set the view stays null; OpenTok uses
         * the context to make a default renderer.
         */
        public Builder(Context context, Stream stream) {
            this.stream = stream;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Subscriber build() {
            return new Subscriber(stream, renderer);
        }
    }
}
