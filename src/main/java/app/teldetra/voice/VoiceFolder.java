/*
 * Lets the user grant read access to a folder tree through the system document picker, keeps the
 * granted tree URI in the settings preferences, and lists voice-note audio files found inside it.
 * pickIntent starts the flow, onPicked takes a persistable read grant and stores the URI, and tree
 * re-checks that grant on every later call. recent walks from the tree root down to a folder whose
 * name ends in "Voice Notes" and caches that document id per tree URI. It then lists the audio
 * files there plus those in its two subfolders with the greatest names, newest first.
 */
package app.teldetra.voice;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.teldetra.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads WhatsApp's voice notes folder
 * (Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes)
 * through a user-picked document tree.
 *
 * The returned `content://com.android.externalstorage.documents/tree/...`
 * URIs can be read by MediaMetadataRetriever and ContentResolver.
 *
 * We store the user-selected tree URI; the voice notes folder inside it is
 * resolved at runtime by walking document ids.
 */
public final class VoiceFolder {

    /**
     * Authority of the platform's external-storage documents provider; combined with the folder id
     * below to build the picker's starting URI.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Key under which onPicked stores the tree and tree reads it.
     */
    private static final String PREF_KEY = "voiceTree";

    // Document id of WhatsApp's voice notes folder, used as the picker's starting point.
    private static final String WHATSAPP_VOICE_FOLDER = "primary:Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes";

// -------------------------------------------------------------------------
// Documents-tree storage (stable URI)
// -------------------------------------------------------------------------

    /** Intent to open the system folder picker. */
    public static Intent pickIntent() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Start the picker at WhatsApp's voice notes folder
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            DocumentsContract.buildDocumentUri(AUTHORITY, WHATSAPP_VOICE_FOLDER));
        // Read and persistable grant flags let onPicked keep access across restarts through
        // takePersistableUriPermission.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                 | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return i;
    }

    /** Persist the chosen tree URI and resolve the voice root. Returns true if resolvable. */
    public static boolean onPicked(Context c, Uri tree) {
        // A cancelled picker yields a null URI, and nothing is stored in that case.
        if (tree == null) return false;
        try {
            // Without a persisted grant, tree() would later reject the stored URI, so a failure
            // here returns before anything is saved.
            c.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            Log.e("tree perm", e);
            return false;
        }
        // The URI is saved even if the voice folder is not found below, so hasAccess is true as
        // soon as the grant is kept; only the return value reports whether the folder resolved.
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_KEY, tree.toString()).apply();
        // Check that the voice notes folder can be found inside the picked tree.
        return voiceRoot(c, tree) != null;
    }

    /** The user-granted READ tree, or null if not configured or permission revoked. */
    public static Uri tree(Context c) {
        String stored = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString(PREF_KEY, null);
        if (stored == null) return null;
        Uri uri = Uri.parse(stored);
        // Only accept the stored URI while a persisted read grant for it still exists
        for (UriPermission p : c.getContentResolver().getPersistedUriPermissions()) {
            // The match is on the whole URI, so a grant for another tree, or a write-only grant,
            // does not count.
            if (p.getUri().equals(uri) && p.isReadPermission()) return uri;
        }
        return null;
    }

    public static boolean hasAccess(Context c) { return tree(c) != null; }

    /** Name of the picked folder (last segment of its document id), or null if none. */
    public static String pickedName(Context c) {
        Uri t = tree(c);
        if (t == null) return null;
        // The part after the last slash is the folder name, so an id such as "primary:Music/Voice"
        // gives "Voice"; an id with no slash, such as "primary:Music", is returned whole, volume
        // prefix included.
        String id = DocumentsContract.getTreeDocumentId(t);
        int slash = id.lastIndexOf('/');
        if (slash >= 0) id = id.substring(slash + 1);
        return id;
    }

// -------------------------------------------------------------------------
// Children listing + path resolution
// -------------------------------------------------------------------------

    private static final class Child {
        /**
         * One row of a child-documents query; modified and size are 0 when the provider leaves
         * those columns null.
         */
        String id, name, mime; long modified, size;
        /**
         * Only folders carry the directory MIME type, so a null mime counts as a file.
         */
        boolean dir() { return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime); }
    }

    /**
     * Lists the direct children of docId inside the granted tree. Any failure while querying or
     * reading is logged and whatever was read so far is returned, possibly nothing, so callers
     * never see an exception.
     */
    private static List<Child> children(ContentResolver cr, Uri tree, String docId) {
        List<Child> out = new ArrayList<>();
        Uri q = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        String[] cols = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE
        };
        // Column indices 0 to 4 below follow the order of cols; try-with-resources closes the
        // cursor on every path.
        try (Cursor cur = cr.query(q, cols, null, null, null)) {
            if (cur != null) while (cur.moveToNext()) {
                Child ch = new Child();
                ch.id       = cur.getString(0);
                ch.name     = cur.getString(1);
                ch.mime     = cur.getString(2);
                ch.modified = cur.isNull(3) ? 0 : cur.getLong(3);
                ch.size     = cur.isNull(4) ? 0 : cur.getLong(4);
                out.add(ch);
            }
        } catch (Exception e) {
            Log.e("list folder", e);
        }
        return out;
    }

    /**
     * Walk from the picked tree root to the actual "WhatsApp Voice Notes" doc-id.
     * Returns null if not found within four levels.
     */
    private static String voiceRoot(Context c, Uri tree) {
        ContentResolver cr = c.getContentResolver();
        String cur = DocumentsContract.getTreeDocumentId(tree); // root of the granted subtree
        // Each pass either finds the folder or descends into one known intermediate folder, taking
        // the last such name listed at that level. Example: a tree two known levels above the
        // folder descends twice and finds it on the third pass; starts deeper than that give up
        // after four passes.
        for (int depth = 0; depth < 4; depth++) {
            // Covers picking the voice folder itself; this check is on the document id, while
            // children are matched by display name.
            if (cur.endsWith("Voice Notes")) return cur;
            String next = null;
            for (Child ch : children(cr, tree, cur)) {
                // Files are skipped, so a file whose name ends like the folder's cannot match.
                if (!ch.dir()) continue;
                if (ch.name.endsWith("Voice Notes")) return ch.id;
                if (ch.name.equals("WhatsApp") || ch.name.equals("Media")
                        || ch.name.equals("com.whatsapp")) next = ch.id;
            }
            // No known folder at this level means an unexpected layout, so the walk stops instead
            // of searching further.
            if (next == null) return null;
            cur = next;
        }
        return null;
    }

// -------------------------------------------------------------------------
// Voice-note listing
// -------------------------------------------------------------------------

    /** A voice-note file in the picked tree, readable by MediaMetadataRetriever. */
    public static final class Note {
        /**
         * The URI is built under the granted tree, so it stays readable under the persisted tree
         * grant; modified is the provider's last-modified value, 0 when unknown.
         */
        public final Uri uri; public final String name; public final long modified; public final long size;
        Note(Uri u, String n, long m, long s) { uri = u; name = n; modified = m; size = s; }
    }

    /** Cached voice root; re-resolved when the tree URI changes. */
    private static Uri    cachedTree;
    /**
     * Null when the last walk failed; that null is cached too, so the same tree is not walked
     * again until a different tree is picked.
     */
    private static String cachedRoot;

    /** Recent voice-note files, newest first. */
    public static List<Note> recent(Context c) {
        List<Note> out = new ArrayList<>();
        Uri t = tree(c);
        // Without a live grant the result is an empty list, never null.
        if (t == null) return out;

        // Re-resolve only when the tree changes.
        if (!t.equals(cachedTree)) {
            cachedTree = t;
            cachedRoot = voiceRoot(c, t);
        }
        if (cachedRoot == null) return out;

        ContentResolver cr = c.getContentResolver();
        // Audio files directly in the folder are taken now; subfolders are collected for a second
        // pass.
        List<Child> top = children(cr, t, cachedRoot);
        List<Child> subdirs = new ArrayList<>();
        for (Child ch : top) {
            if (ch.dir()) subdirs.add(ch);
            else if (isAudio(ch.name)) out.add(note(t, ch));
        }
        // Subfolders by name, descending; only the first two are scanned
        subdirs.sort((a, b) -> b.name.compareTo(a.name));
        // Only the two subfolders with the greatest names are read, one level deep. Example: with
        // subfolders 202401, 202402 and 202403, only 202403 and 202402 are listed.
        for (int i = 0; i < Math.min(2, subdirs.size()); i++) {
            for (Child ch : children(cr, t, subdirs.get(i).id)) {
                if (!ch.dir() && isAudio(ch.name)) out.add(note(t, ch));
            }
        }
        // Sorted newest first across the folder and its subfolders; files with an unknown time of
        // 0 end up last.
        out.sort((a, b) -> Long.compare(b.modified, a.modified));
        return out;
    }

    private static Note note(Uri tree, Child ch) {
        // The document URI is built under the tree, so reading it relies on the tree grant.
        return new Note(DocumentsContract.buildDocumentUriUsingTree(tree, ch.id),
            ch.name, ch.modified, ch.size);
    }

    private static boolean isAudio(String name) {
        // Hidden dot-files are skipped along with null names.
        if (name == null || name.startsWith(".")) return false;
        // The extension check is case-insensitive, so "VOICE.OPUS" counts.
        String n = name.toLowerCase();
        return n.endsWith(".opus") || n.endsWith(".ogg") || n.endsWith(".m4a")
            || n.endsWith(".aac");
    }

    /**
     * Holds only static members and cannot be instantiated.
     */
    private VoiceFolder() {}
}
