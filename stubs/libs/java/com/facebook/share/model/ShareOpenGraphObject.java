// Stand-in for the Facebook SDK's ShareOpenGraphObject (Facebook's sharing service cannot be
// reached from this host): keeps the strings and photos put into it, by key.
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

public final class ShareOpenGraphObject {

    private final Map<String, String> strings;
    private final Map<String, SharePhoto> photos;

    private ShareOpenGraphObject(Builder builder) {
        strings = new HashMap<>(builder.strings);
        photos = new HashMap<>(builder.photos);
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public SharePhoto getPhoto(String key) {
        return photos.get(key);
    }

    public static final class Builder {

        private final Map<String, String> strings = new HashMap<>();
        private final Map<String, SharePhoto> photos = new HashMap<>();

        public Builder putString(String key, String value) {
            strings.put(key, value);
            return this;
        }

        public Builder putPhoto(String key, SharePhoto photo) {
            photos.put(key, photo);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
