// Stand-in for Firebase Storage's StorageReference (firebase-storage is not served here): an object path, stored as
// a file under FirebaseStorage's folder. The work is done at once; task listeners are called on the main looper.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder();
        for (String s : (path + "/" + pathString).split("/")) {
            if (!s.isEmpty()) {
                sb.append(sb.length() > 0 ? "/" : "").append(s);
            }
        }
        return new StorageReference(bucket, sb.toString());
    }

    public String getBucket() {
        return bucket;
    }

    private File file() throws FirebaseException {
        File file = new File(FirebaseStorage.folder(), path);
        if (!file.isFile()) {
            throw new FirebaseException("Object does not exist at location.");
        }
        return file;
    }

    /** A file: Uri of the stored object. */
    public Task<Uri> getDownloadUrl() {
        try {
            return Tasks.forResult(Uri.fromFile(file()));
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
    }

    public FileDownloadTask getFile(final File destination) {
        return new FileDownloadTask(new Callable<FileDownloadTask.TaskSnapshot>() {
            @Override
            public FileDownloadTask.TaskSnapshot call() throws Exception {
                copy(Files.readAllBytes(file().toPath()), destination);
                return new FileDownloadTask.TaskSnapshot();
            }
        });
    }

    /** Stores the bytes; the metadata is not kept, as nothing reads it back. */
    public UploadTask putBytes(final byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(new Callable<UploadTask.TaskSnapshot>() {
            @Override
            public UploadTask.TaskSnapshot call() throws Exception {
                copy(bytes, new File(FirebaseStorage.folder(), path));
                return new UploadTask.TaskSnapshot();
            }
        });
    }

    private static void copy(byte[] bytes, File to) throws Exception {
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(to)) {
            out.write(bytes);
        }
    }
}
