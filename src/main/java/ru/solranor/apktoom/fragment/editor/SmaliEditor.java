/*
 * Wraps one Editor view around the file named by a Uri. The constructor picks a lex task from the
 * file name and builds the editor, then starts run() on a new thread. run() reads the text,
 * directly for file: URIs and through the ContentResolver otherwise, and posts LoadResultTask to
 * the editor's thread. A SHA-1 hash of the text last loaded or saved lets run() notice outside
 * changes and ask before replacing the text. For smali files, toggleTranslate shows a second,
 * read-only document of Java text, and most editing calls do nothing while that view or readOnly
 * is active. Edits arm AutoSaveTask.
 */
package ru.solranor.apktoom.fragment.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import b.a.a.a.k;
import b.a.a.a.m;
import b.a.a.a.p;
import b.a.a.a.r;
import b.a.e_2;
import b.a.f;

import com.g.a.b.g;
import com.g.a.b.l;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.storage.JavaLexTask;
import ru.solranor.apktoom.storage.EditorFileTypes;
import ru.solranor.apktoom.storage.SmaliLexTask;
import ru.solranor.apktoom.service.FileItem;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileEntry;
import ru.solranor.apktoom.util.SmaliDecompiler;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.view.CustomListView;
import ru.solranor.apktoom.view.Editor;
import ru.solranor.apktoom.view.MemberListAdapter;

/**
 * The Runnable side is the load routine, used by the constructor and by reload(). The listener
 * side receives the editor's edit notifications before they are passed on to the outer listener.
 */
public class SmaliEditor implements Runnable, Editor.EditStateListener {
    
    private Editor editor;
    private Editor.EditStateListener editListener;
    /**
     * Holds the file's own text. It stays unchanged while the Java view is shown, so leaving that
     * view can reattach it as it was.
     */
    private g documentProvider;
    /**
     * True only after TranslateHandler receives Java text, and false again once toggleTranslate
     * leaves that view or the translation fails.
     */
    private boolean translated = false;
    /**
     * Fixed at construction. isTranslated() also returns true when it is set, so every method
     * guarded by isTranslated() treats a read-only file like the Java view.
     */
    private boolean readOnly = false;
    /**
     * The editable state chosen by the caller, applied again to the editor whenever the Java view
     * is left.
     */
    private boolean editable;
    /**
     * Lets run() replace the text even when the editor has edits or undo history. LoadResultTask
     * clears it.
     */
    private boolean forceReload;
    /**
     * Caret saved before a translation or reload, restored afterwards and then reset to 0.
     */
    private int caretPosition = 0;
    /**
     * A line selection requested before the text is loaded waits in these two fields. A length of
     * 0 means nothing is pending.
     */
    private int selectionStart = 0;
    private int selectionLength = 0;
    /**
     * Millisecond time of the latest edit or touch(). AutoSaveTask saves only when at least
     * AppSettings.autoSave seconds have passed since then.
     */
    private long lastEditTime = 0;
    private Uri fileUri;
    private ContentResolver resolver;
    private Context context;
    private l lexTask;
    private String charset;
    /**
     * SHA-1 of the text last loaded or saved. While it is null, run() never asks about outside
     * changes.
     */
    private String savedHash;
    private static final JavaLexTask javaLexTask = new JavaLexTask();
    /**
     * True only when the lex task is a SmaliLexTask. TranslateTask relies on this when it casts
     * lexTask.
     */
    private boolean canTranslate;
    /**
     * A single instance is reused for every delayed auto-save post.
     */
    private Runnable autoSaveTask = new AutoSaveTask();
    
    /**
     * lexTask must be set before createEditor, which hands it to the editor. The load thread
     * starts last so that editor exists when run() posts to it. Non-file URIs pass a null FileItem
     * to createLexTask.
     */
    public SmaliEditor(ContentResolver resolver, final Uri fileUri, Context context, boolean enableEdit, boolean readonly, Editor.EditStateListener listener) {
        this.resolver = resolver;
        this.fileUri = fileUri;
        editable = enableEdit;
        forceReload = false;
        readOnly = readonly;
        this.context = context;
        charset = "UTF-8";
        documentProvider = new g();
        String filename = getFileName(fileUri);
        FileItem service = getFileService(fileUri);
        lexTask = EditorFileTypes.createLexTask(filename, service);
        canTranslate = lexTask instanceof SmaliLexTask;
        createEditor(context, listener);
        new Thread(this).start();
    }
    
    /**
     * Looks up the project item only for file: URIs and returns null for any other scheme. The URI
     * must have a scheme, or equals() throws.
     */
    private FileItem getFileService(final Uri uri) {
        FileItem imp = null;
        String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            File file = new File(uri.getPath());
            imp = AppSettings.projectService.findItem(file);
        }
        return imp;
    }
    
    /**
     * For example, "/sdcard/work/Foo.smali" gives "Foo.smali". A path with no '/' is returned
     * whole.
     */
    private static String getFileName(Uri uri) {
        String path = uri.getPath();
        int lastIdx = path.lastIndexOf('/');
        if (lastIdx != -1) {
            path = path.substring(lastIdx + 1);
        }
        return path;
    }
    
    /**
     * Returns null for non-file schemes. That sends run() and save() through the ContentResolver
     * and makes fileExists() report true.
     */
    private File getFile(Uri uri) {
        String scheme = uri.getScheme();
        File file = null;
        if (scheme.equals("file")) {
            file = new File(uri.getPath());
        }
        return file;
    }
    
    // Shows a progress dialog and decompiles the smali code to java on a background thread
    private void translateWithProgress(MenuItem item) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View progressView = inflater.inflate(R.layout.search_progress, null);
        final TextView textView = (TextView) progressView.findViewById(R.id.searchprogressTextView1);
        textView.setText(R.string.mplease_wait);
        final AlertDialog progress = new AlertDialog
            .Builder(context)
            .setView(progressView)
            .setCancelable(false)
            .create();
        progress.show();
        // The handler is created on the calling thread, so handleMessage runs there. The dialog
        // cannot be cancelled by the user; only the handler closes it.
        final Handler handler = new TranslateHandler(progress, item);
        Runnable translateTask = new TranslateTask(handler);
        new Thread(translateTask).start();
    }
    
    // Collects methods, fields and string constants of the smali text, line numbers are 1-based
    private List<FileEntry> listSmaliMembers() {
        List<FileEntry> list = new ArrayList<>();
        String[] lines = editor.getText().toString().split("\\r?\\n");
        String fname = null;
        // Group 1 is the last run of characters without whitespace or '#' before ';'. For example,
        // ".class public Lcom/x/Foo;" gives "Lcom/x/Foo", which becomes the prefix
        // "Lcom/x/Foo;->".
        Pattern classPattern = Pattern.compile("^\\.class.+?([^\\s#]+);.*$");
        // ".method public static foo(I)V" gives the name "foo" and "I)V", which is stored as
        // "(I)V".
        Pattern methodPattern = Pattern.compile("^\\.method.+?([^\\s]+)\\(([^\\s#]+).*$");
        // Group 2 runs up to any '#', so ".field static final X:I = 0x1" gives "X" and "I = 0x1".
        Pattern fieldPattern = Pattern.compile("^\\.field.+?([^\\s]+)\\:([^#]+).*$");
        // Matches indented const-string or const-string/jumbo into a v or p register. The text is
        // taken lazily up to the next quote and needs at least one character, so an empty constant
        // "" is not listed.
        Pattern stringPattern = Pattern.compile("^\\s+?const-string(?:\\/jumbo)? [pv]{1}\\d+, \"(.+?)\".*$");
        // The else-if chain gives each line at most one entry. Kind codes are 2 for methods, 1 for
        // fields and 3 for strings, and index line is stored as line + 1.
        for (int line = 0; line < lines.length; line++) {
            Matcher matcher;
            // Only the first .class line sets the prefix. Members found before it get a null
            // prefix.
            if (fname == null && (matcher = classPattern.matcher(lines[line])).find()) {
                fname = new StringBuffer().append(matcher.group(1)).append(";->").toString();
            } else if ((matcher = methodPattern.matcher(lines[line])).find()) {
                list.add(new FileEntry(2, line + 1, matcher.group(1), new StringBuffer().append("(").append(matcher.group(2)).toString(), fname));
            } else if ((matcher = fieldPattern.matcher(lines[line])).find()) {
                list.add(new FileEntry(1, line + 1, matcher.group(1), matcher.group(2), fname));
            } else if ((matcher = stringPattern.matcher(lines[line])).find()) {
                // String entries store the quoted text as the name and no detail, and pass the
                // whole trimmed instruction line where members pass the class prefix.
                list.add(new FileEntry(3, line + 1, new StringBuffer().append(new StringBuffer().append("\"").append(matcher.group(1)).toString()).append("\"").toString(), null, matcher.group(0).trim()));
            }
        }
        return list;
    }
    
    /**
     * Parses the current editor text, which is the Java text while translated. The result of
     * e_2.a(is) is given a MemberCollector that appends to list. getBytes() uses the platform
     * default charset. An f thrown here reaches the catch blocks in showMethodList.
     */
    private List<FileEntry> listJavaMembers() throws f {
        List<FileEntry> list = new ArrayList<>();
        String text = editor.getText().toString();
        ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes());
        e_2.a(is).a(new MemberCollector(list), null);
        return list;
    }
    
    /**
     * Resets the translation and reload flags and registers this object, so each edit reaches
     * onEditStateChanged first. It expects lexTask and charset to be set already.
     */
    public Editor createEditor(Context context, Editor.EditStateListener listener) {
        editor = new Editor(context);
        translated = false;
        forceReload = false;
        editListener = listener;
        editor.setOnEditStateChangedListener(SmaliEditor.this);
        editor.setLexTask(lexTask);
        editor.setDocumentProvider(documentProvider);
        editor.applySettings();
        editor.setCharset(charset);
        return editor;
    }
    
    /**
     * Moves lastEditTime forward, which postpones any pending auto-save by a full interval.
     */
    public void touch() {
        lastEditTime = System.currentTimeMillis();
    }
    
    public void selectLines(int startLine, int endLine) {
        int lineCount = endLine - startLine + 1;
        if (documentProvider.length() > 0) {
            editor.selectLines(startLine, lineCount);
        } else {
            // Text is not loaded yet, the selection is applied after loading
            selectionStart = startLine;
            selectionLength = lineCount;
        }
    }
    
    /**
     * Only the item with id translate gets a new title. The title names the action the next
     * toggleTranslate will perform.
     */
    public void updateTranslateItem(MenuItem item) {
        if (!canTranslate) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            if (item.getItemId() == R.id.translate) {
                if (isTranslated()) item.setTitle(R.string.return_smali);
                else item.setTitle(R.string.translate_java);
            }
        }
    }
    
    /**
     * A pending selection is restored 100 ms later, after the editor has been reset and laid out
     * again for the new text.
     */
    protected void setContent(final CharSequence content) {
        documentProvider.a(content);
        editor.reset();
        editor.refreshLayout();
        editor.invalidate();
        if (selectionLength > 0) {
            editor.postDelayed(new RestoreSelectionTask(), 100);
        }
    }
    
    public void setCharsetName(String charset) {
        this.charset = charset;
        editor.setCharset(charset);
    }
    
    /**
     * While translated or read-only, the editor is left alone and editable is forced to false.
     * Leaving the Java view therefore applies the non-editable state.
     */
    public void setEditableState(boolean editable) {
        if (!isTranslated()) {
            editor.setEditable(editable);
            // Mode 0 is editing, mode 1 is read-only
            if (editable) editor.setMode(0);
            else editor.setMode(1);
            this.editable = editable;
        } else this.editable = false;
    }
    
    public boolean isSameFile(Uri uri) {
        return fileUri.equals(uri);
    }
    
    /**
     * Each edit posts a new autoSaveTask after autoSave seconds. Earlier posts find lastEditTime
     * too recent and do nothing, so the save happens once edits pause for a full interval. For
     * example, with autoSave 5 and edits at 0 s and 3 s, the run at 5 s sees a 2 s gap and skips,
     * and the run at 8 s saves.
     */
    @Override
    public void onEditStateChanged() {
        editListener.onEditStateChanged();
        if (canSave()) {
            if (AppSettings.autoSave > 0) {
                lastEditTime = System.currentTimeMillis();
                editor.postDelayed(autoSaveTask, AppSettings.autoSave * 1000);
            }
        }
    }
    
    /**
     * isTranslated() is also true for read-only files, so their text goes through the Java parsing
     * path as well.
     */
    public void showMethodList(MenuItem item) {
        List<FileEntry> list;
        if (isTranslated()) {
            try {
                list = listJavaMembers();
            } catch (Exception e) {
                Toaster.toast(context, R.string.error);
                return;
            } catch (Error e) {
                Toaster.show(context, context.getString(R.string.errorf, new Object[]{e.toString()}));
                return;
            }
        } else {
            list = listSmaliMembers();
        }
        if (list.isEmpty()) {
            Toaster.toast(context, R.string.not_found);
        } else {
            MemberListAdapter listAdapter = new MemberListAdapter(context, editor, list);
            int lineN = editor.getLineNumber();
            // Adds 1 to the editor's line number, the same offset listSmaliMembers adds to its
            // 0-based index.
            listAdapter.setTargetLine(lineN + 1);
            CustomListView listView = new CustomListView(context);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setFastScrollEnabled(true);
            listView.setAdapter(listAdapter);
            // Both buttons get null listeners here. The neutral one is wired in onShow through
            // getButton, so clicking it switches lists instead of closing the dialog.
            AlertDialog dialog = new AlertDialog
                .Builder(context)
                .setTitle(R.string.list_methods)
                .setView(listView)
                .setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null)
                .setNeutralButton(R.string.list_strings, (DialogInterface.OnClickListener) null)
                .create();
            dialog.setOnShowListener(new MethodListDialogListener(dialog, listAdapter, listView));
            dialog.show();
            listAdapter.setDialog(dialog);
        }
    }
    
    /**
     * Search works only on the smali text and does nothing in the Java view.
     */
    public void search(String what) {
        if (!isTranslated()) {
            editor.search(what);
        }
    }
    
    public void setEdited(boolean edited) {
        editor.setEdited(edited);
    }
    
    /**
     * Non-file URIs cannot be checked through a File, so they always report true.
     */
    public boolean fileExists() {
        File file = getFile(fileUri);
        return file == null ? true : file.exists();
    }
    
    /**
     * Leaving the Java view reattaches the saved provider, lex task, editable state and caret.
     * Entering it saves the caret and starts the background translation. translated becomes true
     * only when TranslateHandler receives text, and the title set here is reset there if
     * translation fails.
     */
    public void toggleTranslate(MenuItem item) {
        if (!canTranslate) {
            item.setVisible(false);
        } else {
            if (isTranslated()) {
                item.setTitle(R.string.translate_java);
                editor.setDocumentProvider(documentProvider);
                editor.setLexTask(lexTask);
                editor.setEditable(editable);
                editor.setCaretPosition(caretPosition);
                editor.setMode(0);
                caretPosition = 0;
                translated = false;
            } else {
                try {
                    item.setTitle(R.string.return_smali);
                    caretPosition = editor.getCaretPosition();
                    translateWithProgress(item);
                } catch (Exception e) {
                    editor.setMode(0);
                    caretPosition = 0;
                    StringBuilder sb = new StringBuilder(e.getMessage());
                    for (StackTraceElement el : e.getStackTrace()) {
                        sb.append('\n');
                        sb.append(el);
                    }
                    new AlertDialog.Builder(editor.getContext())
                        .setTitle(R.string.error)
                        .setMessage(sb)
                        .show();
                }
            }
            // Posted after either branch so the editor applies its settings again once the switch
            // is done.
            editor.post(new RefreshEditorTask());
        }
    }
    
    /**
     * With removeHash true, savedHash is cleared so run() skips the change prompt, and forceReload
     * lets it replace text even if there are edits. With false, run() loads only an untouched
     * editor, or asks when the file's hash differs.
     */
    public void reload(boolean removeHash) {
        if (removeHash) {
            forceReload = true;
            savedHash = null;
        }
        caretPosition = editor.getCaretPosition();
        new Thread(this).start();
    }
    
    public boolean isTranslated() {
        return translated || isReadOnly();
    }
    
    public boolean isReadOnly() {
        return readOnly;
    }
    
    public Uri getUri() {
        return fileUri;
    }
    
    public String getCharset() {
        return charset;
    }
    
    public File getFileObject() {
        return fileUri.getScheme().equals("file") ? new File(fileUri.getPath()) : null;
    }
    
    /**
     * False in the Java view and for read-only files. Otherwise it follows the editor's edited
     * flag.
     */
    public boolean canSave() {
        return isTranslated() ? false : editor.isEdited();
    }
    
    public boolean isEditable() {
        return isTranslated() ? false : editable;
    }
    
    public boolean canUndo() {
        return isTranslated() ? false : editor.canUndo();
    }
    
    public boolean canRedo() {
        return isTranslated() ? false : editor.canRedo();
    }
    
    public boolean hasSelection() {
        return isTranslated() ? false : editor.hasSelection();
    }
    
    public void requestEditorFocus() {
        editor.requestFocus();
    }
    
    public void undo() {
        if (!isTranslated()) editor.undo();
    }
    
    public void redo() {
        if (!isTranslated()) editor.redo();
    }
    
    public void copy() {
        if (!isTranslated()) editor.copy();
    }
    
    public Editor getEditor() {
        return editor;
    }
    
    public CharSequence getTitle() {
        return getFileName(fileUri);
    }
    
    // Loads the file; if it was changed outside since the last load or save, asks before reloading
    @Override
    public void run() {
        try {
            File file = getFile(fileUri);
            String codeText = "";
            // A null file means a non-file URI, which is opened read-only through the resolver.
            // The descriptor is closed in finally even if reading fails.
            if (file == null) {
                ParcelFileDescriptor fd = resolver.openFileDescriptor(fileUri, "r");
                try {
                    FileInputStream fileInputStream = new FileInputStream(fd.getFileDescriptor());
                    BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
                    codeText = IOUtils.toString(inputStream, charset);
                    inputStream.close();
                } finally {
                    fd.close();
                }
            } else {
                codeText = ResourceUtils.readFile(file, charset);
            }
            // The fresh hash is compared with savedHash, ignoring case. The first load after
            // construction has no savedHash, so it never prompts.
            String hash = Toaster.hash(codeText, "SHA-1");
            if (savedHash != null && !savedHash.equalsIgnoreCase(hash)) {
                // The file changed outside since the last load or save. Nothing is loaded now; the
                // user is asked on the editor's thread.
                editor.post(new ConfirmReloadTask());
            } else {
                // Otherwise the text is replaced only when forced or when the editor has no edits
                // and no undo or redo history. A plain reload therefore never discards work, and
                // if the hashes match and edits exist, nothing happens.
                if (forceReload || !editor.isEdited() && !editor.canUndo() && !editor.canRedo()) {
                    editor.postDelayed(new LoadResultTask(codeText, hash), 100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            editor.post(new Runnable() {
                @Override
                public void run() {
                    Toaster.toast(context, R.string.error);
                }
            });
        }
    }
    
    /**
     * Does nothing in the Java view, for read-only files or when there are no edits. Mode "wt"
     * truncates a content URI before writing.
     */
    public void save() {
        if (canSave()) {
            try {
                String text = editor.getText().toString();
                File file = getFile(fileUri);
                if (file == null) {
                    ParcelFileDescriptor fd = resolver.openFileDescriptor(fileUri, "wt");
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(fd.getFileDescriptor());
                        BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream);
                        IOUtils.write(text, outputStream, charset);
                        outputStream.close();
                    } finally {
                        fd.close();
                    }
                } else {
                    ResourceUtils.writeFile(file, text, charset);
                }
                // Clearing the edited flag and storing the new hash makes the next run() treat the
                // file as unchanged and allow loading.
                editor.setEdited(false);
                savedHash = Toaster.hash(text, "SHA-1");
                editor.post(new RefreshMainTask());
            } catch (Exception e) {
                // On failure the edited flag stays set, so canSave() still allows another try.
                Toaster.showError(context, context.getString(R.string.err_save, getFileName(fileUri)));
            }
        }
    }
    
    // Collects field and method declarations of the translated java code
    class MemberCollector extends b.a.a.f.e_2<Void> {
        private final List entries;
        
        MemberCollector(List entries) {
            this.entries = entries;
        }
        
        @Override
        public void a(k classDef, Void unused) {
            StringBuilder sb = new StringBuilder();
            sb.append(classDef.b().toString()).append(" ");
            Iterator<r> it = classDef.c().iterator();
            while (it.hasNext()) {
                r next = it.next();
                sb.append(next.a().b());
                if (next.b() != null) sb.append(" = ").append(next.b().toString());
                if (it.hasNext()) sb.append(", ");
            }
            FileEntry e = new FileEntry(1, classDef.f(), sb.toString(), null, null);
            e.setFromJava(true);
            entries.add(e);
        }
        
        @Override
        public void a(m methodDef, Void unused) {
            StringBuilder sb = new StringBuilder();
            sb.append(methodDef.q().toString()).append(" ");
            sb.append(methodDef.d()).append("(");
            if (methodDef.n() != null) {
                Iterator<p> it = methodDef.n().iterator();
                while (it.hasNext()) {
                    p next = it.next();
                    sb.append(next.d().toString()).append(" ").append(next.b().b());
                    if (it.hasNext()) sb.append(", ");
                }
            }
            sb.append(")");
            FileEntry e = new FileEntry(2, methodDef.f(), sb.toString(), null, null);
            e.setFromJava(true);
            entries.add(e);
        }
        
    }
    
    /**
     * Runs on the thread that created it. It closes the progress dialog first and acts only on
     * what == 1.
     */
    class TranslateHandler extends Handler {
        
        private final AlertDialog dialog;
        private final MenuItem menuItem;
        
        TranslateHandler(AlertDialog dialog, MenuItem menuItem) {
            this.dialog = dialog;
            this.menuItem = menuItem;
        }
        
        @Override
        public void handleMessage(Message msg) {
            dialog.cancel();
            if (msg.what == 1) {
                String javaText = msg.getData().getString("javaCode");
                if (javaText != null) {
                    // The Java text gets a fresh provider, read-only mode 1 and the caret at 0.
                    // documentProvider is not touched, so toggling back shows the smali text.
                    g provider = new g();
                    provider.a(javaText);
                    editor.setLexTask(javaLexTask);
                    editor.setDocumentProvider(provider);
                    editor.setEditable(false);
                    editor.setCaretPosition(0);
                    editor.setMode(1);
                    translated = true;
                } else {
                    menuItem.setTitle(R.string.translate_java);
                    editor.setDocumentProvider(documentProvider);
                    editor.setLexTask(lexTask);
                    editor.setEditable(editable);
                    editor.setCaretPosition(caretPosition);
                    editor.setMode(0);
                    caretPosition = 0;
                    translated = false;
                    Toaster.showError(editor.getContext(), "Translate to java failed!");
                }
                editor.post(new RefreshAfterTranslateTask());
            }
        }
        
        class RefreshAfterTranslateTask implements Runnable {
            @Override
            public void run() {
                editor.applySettings();
            }
        }
        
    }
    
    class TranslateTask implements Runnable {
        private final Handler handler;
        
        TranslateTask(Handler handler) {
            this.handler = handler;
        }
        
        @Override
        public void run() {
            SmaliLexTask lex = (SmaliLexTask) lexTask;
            String javaText = null;
            try {
                javaText = SmaliDecompiler.decompile(lex.assembleClass(), getFile(fileUri), lex.getOpcodes());
            } catch (Exception e) {}
            Bundle bundle = new Bundle();
            bundle.putString("javaCode", javaText);
            Message msg = Message.obtain();
            msg.what = 1;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
    
    class RestoreSelectionTask implements Runnable {
        @Override
        public void run() {
            // Applies the pending selection, then clears it so later loads do not select the same
            // lines again.
            editor.selectLines(selectionStart, selectionLength);
            selectionStart = 0;
            selectionLength = 0;
        }
    }
    
    class RefreshMainTask implements Runnable {
        @Override
        public void run() {
            // Posted after a save so the main activity rebuilds its tabs on the editor's thread.
            MainActivity.getInstance().restoreTabs();
        }
    }
    
    /**
     * OK reloads with removeHash true and drops any edits. Cancel keeps the current text and
     * savedHash, so the next run() asks again.
     */
    class ConfirmReloadTask implements Runnable {
        @Override
        public void run() {
            new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setMessage(context.getString(R.string.file_is_changed, getTitle()))
                .setPositiveButton(R.string.ok, new ReloadClickListener())
                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
                .create()
                .show();
        }
        
        class ReloadClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reload(true);
                dialog.dismiss();
            }
        }
    }
    
    class AutoSaveTask implements Runnable {
        @Override
        public void run() {
            // autoSave is read again when the task runs, so setting it to 0 makes posts that are
            // already pending do nothing. The value is in seconds, hence the factor 1000.
            if (AppSettings.autoSave != 0) {
                long now = System.currentTimeMillis();
                long diff = now - lastEditTime;
                if (diff >= AppSettings.autoSave * 1000) {
                    if (canSave()) save();
                }
            }
        }
    }
    
    class LoadResultTask implements Runnable {
        private final String text;
        private final String hash;
        
        LoadResultTask(String text, String hash) {
            this.text = text;
            this.hash = hash;
        }
        
        /**
         * Runs on the editor's thread. Clearing history keeps the load from being undoable.
         * Storing the hash and clearing forceReload set the baseline for the next run().
         */
        @Override
        public void run() {
            setContent(text);
            editor.clearHistory();
            editor.setEdited(false);
            editor.setCaretPosition(caretPosition);
            caretPosition = 0;
            savedHash = hash;
            forceReload = false;
            // Read-only files are forced back to non-editable mode 1 on every load.
            if (readOnly) {
                editor.setEditable(false);
                editor.setMode(1);
                editable = false;
            } else {
                editor.setMode(0);
            }
            editor.invalidate();
        }
    }
    
    class RefreshEditorTask implements Runnable {
        @Override
        public void run() {
            editor.applySettings();
        }
    }
    
    class MethodListDialogListener implements DialogInterface.OnShowListener {
        private final AlertDialog dialog;
        private final MemberListAdapter adapter;
        private final CustomListView listView;
        
        MethodListDialogListener(AlertDialog dialog, MemberListAdapter adapter, CustomListView listView) {
            this.dialog = dialog;
            this.adapter = adapter;
            this.listView = listView;
        }
        
        @Override
        public void onShow(DialogInterface dialog) {
            // The neutral button switches between the member list and the string list
            Button toggleButton = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            toggleButton.setOnClickListener(new ListToggleClickListener(adapter, toggleButton, listView));
            int pos = adapter.getSelected();
            if (pos >= 0) {
                listView.setHandleDataChangedListener(new ShowScrollRestorer(listView, pos));
                adapter.notifyDataSetChanged();
            }
        }
        
        class ListToggleClickListener implements View.OnClickListener {
            private final MemberListAdapter adapter;
            private final Button button;
            private final CustomListView listView;
            
            ListToggleClickListener(MemberListAdapter adapter, Button button, CustomListView listView) {
                this.adapter = adapter;
                this.button = button;
                this.listView = listView;
            }
            
            /**
             * The button text is swapped to list_methods or list_strings after each switch, and
             * the list scrolls to the adapter's selected row once the new data arrives.
             */
            @Override
            public void onClick(View v) {
                if (adapter.toggleFilter()) button.setText(R.string.list_methods);
                else button.setText(R.string.list_strings);
                int pos = adapter.getSelected();
                if (pos >= 0) {
                    listView.setHandleDataChangedListener(new ToggleScrollRestorer(listView, pos));
                    adapter.notifyDataSetChanged();
                }
            }
            
            class ToggleScrollRestorer implements CustomListView.DataChangedListener {
                private final CustomListView listView;
                private final int position;
                
                ToggleScrollRestorer(CustomListView listView, int position) {
                    this.listView = listView;
                    this.position = position;
                }
                
                @Override
                public void onDataChanged() {
                    // The listener removes itself first, so it acts on one data change only.
                    listView.setHandleDataChangedListener(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        View vi = listView.getChildAt(0);
                        // Keeps the first visible child's offset, for example top 40 with padding
                        // 16 gives 24, so the row lands at the same place. Older SDKs just select
                        // the row.
                        int top = (vi == null) ? 0 : vi.getTop() - listView.getPaddingTop();
                        listView.setSelectionFromTop(position, top);
                    } else listView.setSelection(position);
                }
            }
        }
        
        class ShowScrollRestorer implements CustomListView.DataChangedListener {
            private final CustomListView listView;
            private final int position;
            
            ShowScrollRestorer(CustomListView listView, int position) {
                this.listView = listView;
                this.position = position;
            }
            
            @Override
            public void onDataChanged() {
                // Removed first so the scroll happens only for the first data change after
                // showing.
                listView.setHandleDataChangedListener(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View vi = listView.getChildAt(0);
                    int top = (vi == null) ? 0 : vi.getTop() - listView.getPaddingTop();
                    listView.setSelectionFromTop(position, top);
                } else listView.setSelection(position);
            }
        }
        
    }
    
}
