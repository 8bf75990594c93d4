package com.velvenia.device;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The cloud's id of a logical device; in JSON and in toString it is the plain id string.
 */
@JsonAdapter(DeviceId.GsonAdapter.class)
public record DeviceId(String id) {

    @Override
    public String toString() {
        return id;
    }

    static final class GsonAdapter extends TypeAdapter<DeviceId> {
        @Override
        public void write(JsonWriter out, DeviceId value) throws IOException {
            out.value(value == null ? null : value.id);
        }

        @Override
        public DeviceId read(JsonReader in) throws IOException {
            return new DeviceId(in.nextString());
        }
    }
}
