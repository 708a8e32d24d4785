package com.vd.txviewer.audio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.util.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class TxAudioSpectrumAnalyzerTest {
    @TempDir
    Path directory;

    @Test
    void mp3SpectrumPeaksInTheBandOfItsTone() throws Exception {
        // One second of a 440 Hz tone, 16 kHz mono; Java Sound has no MP3 decoder, so this goes
        // through the minimp3 path.
        Path mp3 = directory.resolve("tone.mp3");
        try (InputStream input = getClass().getResourceAsStream("tone-440hz.mp3")) {
            Files.copy(input, mp3);
        }
        try (TxAudioSpectrumAnalyzer analyzer = TxAudioSpectrumAnalyzer.open(mp3)) {
            assertNotNull(analyzer);
            float[] levels = new float[0];
            long deadline = System.nanoTime() + 10_000_000_000L;
            while (peak(levels) < 0 && System.nanoTime() < deadline) {
                Thread.sleep(20);
                levels = analyzer.levelsAt(Duration.millis(500));
            }
            // 40 bands a channel, spaced evenly on a log scale from 20 Hz to 20 kHz.
            int expectedBand = (int) (Math.log(440.0 / 20.0) / Math.log(1000.0) * 40);
            assertEquals(expectedBand, peak(levels) % 40, 1);
        }
    }

    private static int peak(float[] levels) {
        int peak = -1;
        for (int index = 0; index < levels.length; index++) {
            if (levels[index] > 0 && (peak < 0 || levels[index] > levels[peak])) {
                peak = index;
            }
        }
        return peak;
    }
}
