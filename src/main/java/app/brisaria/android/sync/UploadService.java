package app.brisaria.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;

import com.brisaria.sdk.internal.upload.MAPUploadManager;
import com.brisaria.sdk.sequences.MAPSequence;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.brisaria.android.activity.Utils;

/**
 * The sync adapter's upload: hands the sequences that hold pictures marked for upload on to the
 * app's upload service, which sends them for the signed-in user and deletes them once sent.
 */
public class UploadService {
    private final Context context;

    public UploadService(Context context) {
        this.context = context;
    }

    public void startUpload(Account account, SyncResult syncResult, AccountManager accountManager) {
        Set<File> directories = new LinkedHashSet<>();
        for (File picture : Utils.getAllPicsToUpload(context)) {
            directories.add(picture.getParentFile());
        }
        List<MAPSequence> sequences = new ArrayList<>();
        for (File directory : directories) {
            sequences.add(new MAPSequence(directory));
        }
        if (!sequences.isEmpty()) {
            MAPUploadManager.getUploadManager(context).uploadSequences(sequences, true);
        }
    }

    public void cancel() {
        MAPUploadManager.getUploadManager(context).stopUpload();
    }
}
