/*
 * Checks how ZipEntryProvider opens an AES-encrypted zip through its password prompter. A scripted
 * prompter answers from a fixed list and records the retry message of each call. One test gives
 * the right password and reads the file; the other gives a wrong one and then runs out of answers.
 */
package com.vd.tyrix.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vd.tyrix.i18n.I18n;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipEntryProviderTest {
    @TempDir
    Path folder;

    @Test
    void passwordZipOpensThroughThePrompter() throws IOException {
        Path archive = encryptedZip();
        List<String> retryMessages = new ArrayList<>();
        ZipEntryProvider provider = new ZipEntryProvider();
        provider.setPasswordPrompter(prompter(retryMessages, "secret"));

        // The panel's session keeps the accepted password for the next reads.
        PanelLocation root = provider.bindLocationToPanel(provider.locationForArchive(archive), "left");
        assertEquals(List.of("..", "note.txt"), root.provider().list(root, false).stream().map(item -> item.fileName()).toList());
        try (InputStream input = provider.openInput(provider.findChild(root, "note.txt"))) {
            assertEquals("locked note", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // There was one prompt, with an empty retry message: the first answer was accepted, and
        // the later read of note.txt asked for nothing more.
        assertEquals(List.of(""), retryMessages);
    }

    @Test
    void wrongPasswordIsRefusedWhenThePrompterGivesUp() throws IOException {
        Path archive = encryptedZip();
        ZipEntryProvider provider = new ZipEntryProvider();
        List<String> retryMessages = new ArrayList<>();
        provider.setPasswordPrompter(prompter(retryMessages, "wrong"));

        PanelLocation root = provider.locationForArchive(archive);
        // The location is not bound to a panel here, and listing keeps asking the prompter until
        // it returns null.
        ZipAuthenticationException refused = assertThrows(ZipAuthenticationException.class, () -> provider.list(root, false));
        assertEquals(I18n.tr("error.zip_password_required"), refused.getMessage());
        // There were two prompts: the first with an empty message answered "wrong", the second
        // with the invalid-password text answered null, which ends the attempts with the
        // password-required message.
        assertEquals(List.of("", I18n.tr("error.zip_password_invalid")), retryMessages);
    }

    /**
     * Answers in order, then gives up with null, recording each retry message.
     */
    private static ZipPasswordPrompter prompter(List<String> retryMessages, String... answers) {
        Deque<String> remaining = new ArrayDeque<>(List.of(answers));
        return (archivePath, retryMessage) -> {
            retryMessages.add(retryMessage);
            String answer = remaining.poll();
            // poll gives null on an empty deque, and the prompter passes that on as its give-up
            // answer.
            return answer == null ? null : answer.toCharArray();
        };
    }

    private Path encryptedZip() throws IOException {
        Path archive = folder.resolve("locked.zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setFileNameInZip("note.txt");
        // The archive password must match the answer the first test's prompter gives.
        try (ZipFile zip = new ZipFile(archive.toFile(), "secret".toCharArray())) {
            zip.addStream(new ByteArrayInputStream("locked note".getBytes(StandardCharsets.UTF_8)), parameters);
        }
        return archive;
    }
}
