/*
 * Exercises attribute editing through the local entry provider and the attributes dialog. POSIX
 * permissions and the modification time are changed by flipping toggles and applying them.
 * Rejected Linux ACL edits must leave the ACL untouched, and the ACL entry editor must keep an
 * AUDIT entry's type. Tests read the attributes, build a new EntryAttributes value and hand it
 * back, so reads and applies come in pairs. Two tests skip themselves through assumptions when ACL
 * tools, ACL support or a display are missing.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.app.dialog.FileAttributesEditorPanel;
import com.vd.tyrix.vfs.EntryAttributes;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import static com.vd.tyrix.operations.VirtualFileOperationsTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class FileAttributeEditorTest {
    @TempDir
    Path temp;

    @Test
    void appliesEditedPermissionsAndTimeThroughTheLocalProvider() throws IOException {
        Path file = write(temp.resolve("f.txt"), "f");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        EntryRef entry = EntryProviders.local().entryForPath(file);
        EntryAttributes read = EntryProviders.local().readAttributes(entry);
        // rw-r--r-- in octal is 644, which confirms the reader maps the permission bits before any
        // edit.
        assertEquals("644", read.posixPermissions().octal());

        // Only two toggles are flipped and the rest are kept: owner execute goes on and others
        // read goes off, so rw-r--r-- becomes rwxr----- as asserted below.
        List<EntryAttributes.Toggle> toggles = read.toggles().stream()
                .map(toggle -> toggle.id().equals("posix.othersRead") || toggle.id().equals("posix.ownerExecute")
                        ? new EntryAttributes.Toggle(toggle.id(), toggle.labelKey(), !toggle.selected())
                        : toggle)
                .toList();
        Instant time = Instant.parse("2018-08-08T08:08:08Z");
        // Owner, group and ACL details are passed back as read, so only the flipped toggles and
        // the new time change.
        EntryProviders.local().applyAttributes(entry, new EntryAttributes(toggles, time, read.owner(), read.group(), null, read.aclDetails()));

        assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertEquals(time, Files.getLastModifiedTime(file).toInstant());
    }

    @Test
    void rejectedLinuxAclEntryLeavesTheAclAsItWas() throws Exception {
        Path file = write(temp.resolve("acl.txt"), "a");
        assumeTrue(new LinuxAclCommandBackend().isAvailable(), "needs getfacl and setfacl");
        // Adding an entry with setfacl proves the file system takes ACLs; a nonzero exit skips the
        // test instead of failing it.
        assumeTrue(new ProcessBuilder("setfacl", "-m", "u:nobody:r--", file.toString()).start().waitFor() == 0,
                "file system refuses ACLs");
        EntryRef entry = EntryProviders.local().entryForPath(file);
        EntryAttributes read = EntryProviders.local().readAttributes(entry);
        // A DENY entry is one rejected input, and an ALLOW entry for a user name that does not
        // exist is the other.
        EntryAttributes.AclEntryData deny = new EntryAttributes.AclEntryData(
                "nobody", false, AclEntryType.DENY, Set.of(AclEntryPermission.WRITE_DATA), Set.of());
        EntryAttributes.AclEntryData unknownUser = new EntryAttributes.AclEntryData(
                "no-such-user-here", false, AclEntryType.ALLOW, Set.of(AclEntryPermission.READ_DATA), Set.of());

        for (EntryAttributes.AclEntryData rejected : List.of(deny, unknownUser)) {
            // Only the ACL is being set here: the toggle list is empty and owner and group are
            // null.
            EntryAttributes values = new EntryAttributes(List.of(), read.modifiedAt(), null, null, null,
                    new EntryAttributes.AclDetails(List.of(rejected), true));
            assertThrows(IOException.class, () -> EntryProviders.local().applyAttributes(entry, values));
            // After each failed apply, the ACL read back must equal the one read before, so a
            // rejected entry leaves no partial change.
            assertEquals(read.aclDetails(), EntryProviders.local().readAttributes(entry).aclDetails());
        }
    }

    @Test
    void editingAnAuditAclEntryKeepsItsType() throws Exception {
        // Opens real Swing dialogs, so the test is skipped when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        EntryAttributes.AclEntryData audit = new EntryAttributes.AclEntryData(
                "alice", false, AclEntryType.AUDIT, Set.of(AclEntryPermission.READ_DATA), Set.of());
        EntryAttributes values = new EntryAttributes(List.of(), Instant.EPOCH, null, null, null,
                new EntryAttributes.AclDetails(List.of(audit), true));
        AtomicReference<EntryAttributes> edited = new AtomicReference<>();
        // The panel is built and driven inside invokeAndWait on the event dispatch thread, so the
        // assertion after it sees the finished edit.
        SwingUtilities.invokeAndWait(() -> {
            FileAttributesEditorPanel panel = new FileAttributesEditorPanel("f", values);
            // Presses OK in the entry editor once it shows; the edit button blocks until then.
            Timer pressOk = new Timer(100, event -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog dialog && dialog.isShowing()) {
                        // Clicking the default button closes the entry editor without touching any
                        // field, so the entry comes back with whatever type the editor keeps.
                        dialog.getRootPane().getDefaultButton().doClick();
                    }
                }
            });
            pressOk.start();
            find(panel, "attributes.acl.edit").doClick();
            // Stopped once the edit returns, so the timer cannot click dialogs opened later.
            pressOk.stop();
            edited.set(panel.values());
        });
        // The editor got no changes, so AUDIT here shows the type was carried through rather than
        // reset.
        assertEquals(AclEntryType.AUDIT, edited.get().aclDetails().entries().get(0).type());
    }

    /**
     * Depth-first search of the component tree for a button with the given name. It returns null
     * when none matches, so clicking the result fails with a NullPointerException if the name is
     * absent.
     */
    private static AbstractButton find(Container container, String name) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton button && name.equals(button.getName())) {
                return button;
            }
            // Recurses into every nested container and stops at the first match found.
            if (component instanceof Container child && find(child, name) instanceof AbstractButton found) {
                return found;
            }
        }
        return null;
    }
}
