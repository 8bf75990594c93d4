package com.velvenia.envisionware;

import com.velvenia.device.DeviceId;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * One value per device id, paper format, colour and duplex mode; for EnvisionWare devices the
 * value is a printer family (its name, or the printer serving it).
 */
public record PrinterFamilyMap<T>(Map<DeviceId, Map<PaperFormat, Map<Color, Map<Duplex, T>>>> map) {

    public Optional<T> get(DeviceId deviceId, PaperFormat paperFormat, Color color, Duplex duplex) {
        return Optional.ofNullable(map.get(deviceId))
                .map(paperFormats -> paperFormats.get(paperFormat))
                .map(colors -> colors.get(color))
                .map(duplexes -> duplexes.get(duplex));
    }

    /**
     * The same keys with every value converted; the result cannot be changed.
     */
    public <R> PrinterFamilyMap<R> mapValues(Function<T, R> function) {
        return new PrinterFamilyMap<>(mapEach(map, paperFormats -> mapEach(paperFormats,
                colors -> mapEach(colors, duplexes -> mapEach(duplexes, function)))));
    }

    private static <K, V, R> Map<K, R> mapEach(Map<K, V> map, Function<V, R> function) {
        return map.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> function.apply(entry.getValue())));
    }
}
