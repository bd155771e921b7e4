/*
 * Screen for one group's notary documents, taken from the static groupModel, which must be set
 * before launch because onCreate reads it at once. The "add" menu item opens a dialog where the
 * user picks a file through the system picker and an account from EthereumManager. The picker's
 * answer arrives in onActivityResult, which fills pendingDocument and the dialog's title view;
 * deploy hands the document to NotaryManager and, once it finishes, reloads the list and dismisses
 * the dialog. showDocuments binds NotaryManager's documents for the group to the list; tapping a
 * row copies its content into the temp folder and opens it. Each row shows a signer count, fetched
 * over HTTP for documents with a server id, and a sign button while the current user has not
 * signed.
 */
package com.torrevex.cashewnut.ethereum;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.ethereum.callbacks.DocumentCountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.WorkCallback;
import com.torrevex.cashewnut.model.GroupModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SigningActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to recognise the picker's answer.
     */
    private final int REQUEST_CODE_SELECT_FILE = 1001;
    /**
     * documentTitleText and the dialog's other widgets are bound only in showNewDocumentDialog;
     * the picker that leads to onActivityResult can only be started from that dialog.
     */
    private TextView documentTitleText, existingDocumentsTitle;

    private Button pickDocumentButton, deployButton;
    private ProgressBar loading;
    private ListView existingDocumentsList;
    private View existingDocumentsView;

    private Spinner accountSpinner;

    /**
     * Set by onActivityResult after a file is picked and cleared as soon as a deploy starts.
     */
    private NotaryDocument pendingDocument;
    /**
     * Defaults to the first account when the dialog opens; the spinner changes it afterwards.
     */
    private EthereumAccount selectedAccount;

    /**
     * Static, so it must be assigned before this activity starts; onCreate and the adapter both
     * dereference it.
     */
    public static GroupModel groupModel;

    /**
     * Static and replaced by each new dialog, so the deploy callback dismisses the dialog opened
     * most recently.
     */
    private static AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signing);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(groupModel.getGroupName());

        existingDocumentsTitle = (TextView) findViewById(R.id.signing_existing_title);
        existingDocumentsList = (ListView) findViewById(R.id.signing_existing_documents);
        existingDocumentsView = findViewById(R.id.signing_existing_divider);

        // Needs the three list views found just above.
        showDocuments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signing_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, the add item opens the new-document dialog, and every item is
        // reported as handled.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.signing_add) showNewDocumentDialog();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI leaves pendingDocument as it was.
        if (requestCode == REQUEST_CODE_SELECT_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // The provider's display name is preferred; with no cursor or no row the URI's last
            // path segment is used, e.g. a URI ending in "/report.pdf" gives "report.pdf".
            String name = c != null && c.moveToFirst() ? c.getString(0) : uri.getLastPathSegment();
            if (c != null) c.close();
            // The document gets no account here; the chosen one is attached when deploy is
            // pressed.
            pendingDocument = new NotaryDocument(name, uri, groupModel.getServerGroupId(), null);
            documentTitleText.setText(name);
        }
    }

    private void showNewDocumentDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_new_document,null);
        builder.setView(view);

        pickDocumentButton = (Button) view.findViewById(R.id.signing_select_document);
        documentTitleText = (TextView) view.findViewById(R.id.signing_document_name);
        accountSpinner = (Spinner) view.findViewById(R.id.signing_account_list);
        deployButton = (Button) view.findViewById(R.id.signing_deploy);
        loading = (ProgressBar) view.findViewById(R.id.signing_loading);

        // Names keep the order of EthereumManager.getAccounts(), so spinner position i maps to
        // get(i) in the listener below.
        String accountNames[] = new String[EthereumManager.getAccounts().size()];
        for(int i=0;i<EthereumManager.getAccounts().size();i++){
            accountNames[i] = EthereumManager.getAccounts().get(i).getName();
        }
        // With no accounts, selectedAccount keeps its earlier value, which is null until one was
        // chosen.
        if(EthereumManager.getAccounts().size()>0){
            selectedAccount = EthereumManager.getAccounts().get(0);
        }
        accountSpinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, accountNames));
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedAccount = EthereumManager.getAccounts().get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        pickDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
            }
        });

        deployButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deploy needs both a picked file and an account; otherwise the tap does nothing.
                if(pendingDocument!=null && selectedAccount!=null){
                    loading.setVisibility(View.VISIBLE);
                    // The account is attached at tap time, so the spinner's latest choice wins.
                    pendingDocument.setAccount(selectedAccount);

                    NotaryManager.deployDocument(SigningActivity.this, pendingDocument, new WorkCallback() {
                        @Override
                        public void onFinish() {
                            // View updates from the finish callback are posted to the UI thread
                            // through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.setVisibility(View.INVISIBLE);
                                    showDocuments();
                                    if(dialog!=null)
                                        dialog.dismiss();
                                }
                            });
                        }
                    });
                    // Cleared right after the hand-off, so pressing deploy again does nothing
                    // until a new file is picked.
                    pendingDocument = null;
                }
            }
        });

        builder.setCancelable(true);
        // Overwrites the static field, so later callbacks act on this dialog.
        dialog = builder.create();
        dialog.show();
    }

    private void showDocuments(){
        // A null list and an empty list both hide the title, list and divider.
        List<NotaryDocument> documents = NotaryManager.getDocuments(groupModel.getServerGroupId());
        if(documents==null) {
            existingDocumentsList.setVisibility(View.GONE);
            existingDocumentsTitle.setVisibility(View.GONE);
            existingDocumentsView.setVisibility(View.GONE);
        }else{
            // The click listener is set before the empty check, so it is attached in both
            // branches.
            existingDocumentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The list is fetched again at click time and indexed by row position, which
                    // relies on it keeping the order the adapter shows.
                    NotaryDocument document = NotaryManager.getDocuments(groupModel.getServerGroupId()).get(i);
                    if(document.getUri()==null) {
                        return;
                    }
                    // Only a plain file name is written, so the copy stays inside the temp folder.
                    if(document.getFilename()==null || !new File(document.getFilename()).getName().equals(document.getFilename())) {
                        return;
                    }

                    // Becomes true only after the whole copy is written and the output closed
                    // without an exception; otherwise the attachment is not opened.
                    boolean copied = false;
                    InputStream in = null;
                    try {
                        in = getContentResolver().openInputStream(document.getUri());
                        // FileOutputStream creates or truncates the target file in the temp
                        // folder, named after the document.
                        OutputStream out = new FileOutputStream(new File(AttachmentUtils.getTempFolder(), document.getFilename()));
                        try {
                            try {
                                // Transfer bytes from in to out
                                byte[] buf = new byte[4096];
                                int len;
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }
                                out.flush();
                            } finally {
                                out.close();
                            }
                            copied = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // The input stream is closed on every path once it was opened.
                        try {
                            if(in!=null)
                                in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Opens the document only when its copy succeeded.
                    if(copied)
                        AttachmentUtils.playAttachment(SigningActivity.this, document);
                }
            });
            if(documents.size()==0){
                existingDocumentsList.setVisibility(View.GONE);
                existingDocumentsTitle.setVisibility(View.GONE);
                existingDocumentsView.setVisibility(View.GONE);
            }else {
                existingDocumentsList.setVisibility(View.VISIBLE);
                existingDocumentsTitle.setVisibility(View.VISIBLE);
                existingDocumentsView.setVisibility(View.VISIBLE);
                // The layout resource goes to the superclass, but getView inflates its own row
                // layout.
                existingDocumentsList.setAdapter(new EthereumDocumentAdapter(this,
                        android.R.layout.simple_list_item_1, documents));
            }
        }
    }

    private class EthereumDocumentAdapter extends ArrayAdapter<NotaryDocument>{
        /**
         * Caches a row's views and is kept in the row's tag, so recycled rows skip the
         * findViewById lookups.
         */
        private class ViewHolder{
            TextView name, signersCount;
            ProgressBar loading;
            Button signButton;

            ViewHolder(View view){
                name = (TextView) view.findViewById(R.id.ethereum_document_name);
                signersCount = (TextView) view.findViewById(R.id.ethereum_document_sign_count);
                signButton = (Button) view.findViewById(R.id.ethereum_document_sign);
                loading =(ProgressBar) view.findViewById(R.id.ethereum_document_loading);
            }
        }
        public EthereumDocumentAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<NotaryDocument> objects) {
            super(context, resource, objects);
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            if(convertView==null){
                // Inflated without a parent; the holder is created once per new row and reused
                // when the row is recycled.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_ethereum_document,null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            final ViewHolder viewHolder = holder;

            final NotaryDocument document = getItem(position);
            // Tags the row with the document it now shows, so replies that arrive after the row
            // was recycled for another document can be dropped by the identity checks below.
            viewHolder.signersCount.setTag(document);
            if(document==null){
                viewHolder.name.setText("");
                viewHolder.signersCount.setText("");
                return convertView;
            }
            viewHolder.name.setText(document.getFilename());
            viewHolder.signersCount.setText("");

            // Documents with a server id get their signer count over HTTP; others count their
            // local signers, e.g. 2 signers in a 5-member group show "2/5".
            if(document.getServerId()!=null){
                EthereumHTTPConnection.getDocumentCount(document.getServerId(),new DocumentCountCallback() {
                    @Override
                    public void onSuccess(final int count) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the reply if the row now shows another document.
                                if(viewHolder.signersCount.getTag()!=document) return;
                                if(viewHolder==null || groupModel==null){
                                    viewHolder.signersCount.setText("grup model error");
                                }else{
                                    viewHolder.signersCount.setText(count+"/"+groupModel.getMembers().length());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(viewHolder.signersCount.getTag()!=document) return;
                                viewHolder.signersCount.setText("Failed to get signers count");
                            }
                        });

                    }
                });
            }else{
                viewHolder.signersCount.setText(document.getSigners().size()+"/"+groupModel.getMembers().length());
            }


            // The sign button appears only when the current user's id is not in the document's
            // signer list.
            if(!document.getSigners().contains(ConversationViewActivity.cashewnutId)){
                viewHolder.signButton.setVisibility(View.VISIBLE);

                viewHolder.signButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.loading.setVisibility(View.VISIBLE);
                        // Swaps the button for the progress bar while signing is in progress.
                        viewHolder.signButton.setVisibility(View.GONE);

                        NotaryManager.signDocument(document,
                                ConversationViewActivity.cashewnutId, true, new WorkCallback() {
                            @Override
                            public void onFinish() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.signButton.setVisibility(View.GONE);
                                    }
                                });

                                // After signing, the count is fetched again for this document's
                                // server id.
                                EthereumHTTPConnection.getDocumentCount(document.getServerId(),new DocumentCountCallback() {
                                    @Override
                                    public void onSuccess(final int count) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(viewHolder==null || groupModel==null){
                                                    return;
                                                }
                                                viewHolder.loading.setVisibility(View.GONE);
                                                // Shows the fetched count plus one, e.g. a fetched
                                                // count of 2 in a 5-member group displays "3/5".
                                                viewHolder.signersCount.setText((count+1)+"/"+groupModel.getMembers().length());
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(viewHolder==null){
                                                    return;
                                                }
                                                // On failure only the progress bar is hidden; the
                                                // count text keeps its earlier value.
                                                viewHolder.loading.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }else{
                // Recycled rows may still have a visible button from their last document, so it is
                // hidden explicitly.
                viewHolder.signButton.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
