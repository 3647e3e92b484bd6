/*
 * Lists the phone's contacts and SIM entries so the user can pick numbers and send each one an SMS
 * invitation. readContact loads the platform contacts, then two SIM providers, on a background
 * thread, keeps the first row for each normalized number and adds those rows to the contacts list
 * that the adapter shows. Taps on rows toggle entries in selectedContact, keyed by number with the
 * name as value, and the adapter reads the same map to draw check marks. The send button hands a
 * copy of that map to a background task that sends the messages and closes the screen only if all
 * of them go out.
 */
package com.obdato.mblog.more;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;
import com.obdato.mblog.utils.SMSUtil;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsActivity extends ListActivity implements View.OnClickListener {
    /**
     * Keys of each contact map, and also the column names read from the SIM providers.
     */
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    /**
     * Both SIM provider URIs are queried in turn, and rows from either one are added, with
     * duplicates removed by number.
     */
    private static final String SIM_CONTENT_URI = "content://sim/adn";
    private static final String ICC_CONTENT_URI = "content://icc/adn";
    private Button btn;
    private ProgressDialog mProgressDialog;
    private InviteFriendAdapter adapter;
    /**
     * Backing list for the adapter; it starts empty and is filled on the UI thread when loading
     * finishes, so list positions index into it.
     */
    private List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
    private Button send;
    /**
     * Selected numbers mapped to display names. Keying by number means a number can be selected
     * only once.
     */
    public Map<String, String> selectedContact = new HashMap<String, String>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_friends);
        initComponent();
        readContact();
    }

    protected void onResume() {
        super.onResume();
        // The analytics agent is told of each resume and pause, keeping its calls paired with the
        // activity lifecycle.
        MobclickAgent.onResume(this);
    };

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    };

    public void initComponent() {
        adapter = new InviteFriendAdapter();
        setListAdapter(adapter);
        send = (Button) findViewById(R.id.more_friends_send);
        btn = (Button) findViewById(R.id.backBtn);
        send.setOnClickListener(this);
        btn.setOnClickListener(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.friend_list));
        // Cancelable, so back dismisses the dialog; loading carries on and the list still fills
        // when it ends.
        mProgressDialog.setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backBtn:
            this.finish();
            break;
        case R.id.more_friends_send:
            // A tap with nothing selected does nothing.
            if (selectedContact != null && !selectedContact.isEmpty()) {
                // A copy of the selection at tap time. Rows toggled while sending do not change
                // what gets sent.
                final Map<String, String> invitedContact = new HashMap<String, String>(selectedContact);
                // failed lives on the task so that doInBackground can report to onPostExecute,
                // which runs on the UI thread.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    private boolean failed;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        Toast.makeText(FriendsActivity.this,
                                R.string.sending_invite_message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // One SMS per selected number, with the text formatted from that
                            // contact's name. An exception ends the remaining sends, is logged
                            // and is reported to onPostExecute.
                            for (String key : invitedContact.keySet()) {
                                SMSUtil.sendSmsMessage(
                                        key,
                                        BlogApplication.getContext().getString(
                                                R.string.invite_friend_message,
                                                invitedContact.get(key)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // On failure no toast is shown and the screen stays open with the
                        // selection kept.
                        if (failed) {
                            return;
                        }
                        Toast.makeText(FriendsActivity.this, R.string.invite_success,
                                Toast.LENGTH_SHORT).show();
                        // The screen closes only when every send went through.
                        FriendsActivity.this.finish();
                    }

                };
                task.execute();
            }
            break;
        }
    }

    /**
     * Reads a SIM provider's rows into contact maps. Returns null when the query gives no cursor,
     * and an empty list when it has no rows. Rows without a number are skipped; a row without a
     * name uses its number as its name.
     */
    private List<Map<String, String>> getSimContact(String url) {
        Uri uri = Uri.parse(url);
        Cursor cr = getContentResolver().query(uri, null, null, null, null);
        List<Map<String, String>> contacts = null;
        if (cr != null) {
            contacts = new ArrayList<Map<String, String>>();
            String[] columnNames = cr.getColumnNames();
            while (cr.moveToNext()) {
                for (int i = 0, length = columnNames.length; i < length; i++) {
                    String name = cr.getString(cr.getColumnIndex(NAME));
                    String number = cr.getString(cr.getColumnIndex(NUMBER));
                    if (!TextUtils.isEmpty(number)) {
                        Map<String, String> contact = new HashMap<String, String>();
                        // The number is passed through SMSUtil.fitPhonePrefix and then stripped of
                        // dashes, so a number that leaves fitPhonePrefix as 555-0100 is stored as
                        // 5550100. The local-contact path runs the same steps, which lets equal
                        // numbers from both sources match during de-duplication.
                        number = SMSUtil.fitPhonePrefix(number);
                        number = number.replaceAll("-", "");
                        contact.put(NUMBER, number);
                        if (TextUtils.isEmpty(name)) {
                            name = number;
                        }
                        contact.put(NAME, name);
                        contacts.add(contact);
                    }
                }
            }
            cr.close();
        }
        return contacts;
    }

    /**
     * Reads the platform's People contacts, one map per non-empty phone number, so a person with
     * two numbers gives two rows under the same name. Returns null when the query yields no
     * cursor.
     */
    private List<Map<String, String>> getLocalContact() {
        final String[] projection = { Contacts.People._ID, Contacts.People.DISPLAY_NAME,
                Contacts.People.NUMBER };
        Cursor cursor = this.getContentResolver().query(Contacts.People.CONTENT_URI, projection,
                null, null, null);
        List<Map<String, String>> contacts = null;
        if (cursor != null) {
            contacts = new ArrayList<Map<String, String>>();
            while (cursor.moveToNext()) {
                final String id = cursor.getString(cursor.getColumnIndex(Contacts.People._ID));
                String name = cursor.getString(cursor.getColumnIndex(Contacts.People.DISPLAY_NAME));
                // readPhones returns null when its query gives no cursor, and that person is then
                // skipped.
                String[] numbers = readPhones(id, name);// 读取人的电话号码
                if (null != numbers) {
                    if (numbers.length > 0) {
                        for (int i = 0; i < numbers.length; i++) {
                            String number = numbers[i];
                            if (!TextUtils.isEmpty(number)) {
                                Map<String, String> contact = new HashMap<String, String>();
                                number = SMSUtil.fitPhonePrefix(number);
                                number = number.replaceAll("-", "");
                                contact.put(NUMBER, number);
                                contact.put(NAME, TextUtils.isEmpty(name) ? number : name);
                                contacts.add(contact);
                            }
                        }
                    }
                }
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * Collects every phone number stored for one person id, in cursor order. The array is sized
     * from the cursor count, so it has as many slots as there are rows.
     */
    public String[] readPhones(String contactId, String name) {
        String[] numbers = null;
        final String[] projection = { Contacts.Phones.NUMBER };
        Cursor cursor = this.getContentResolver().query(Contacts.Phones.CONTENT_URI, projection,
                Contacts.Phones.PERSON_ID + " = " + contactId, null, null);
        if (cursor != null) {
            numbers = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                String number = cursor
                        .getString(cursor.getColumnIndex(Contacts.Phones.NUMBER));
                numbers[i++] = number;
            }
            cursor.close();
        }
        return numbers;
    }

    /**
     * Shows the progress dialog, then builds the list in the background in a fixed order: local
     * contacts, the ICC SIM provider, then the SIM provider. For each normalized number the first
     * row wins, so a name saved in the phone book beats the name of a SIM entry with the same
     * number.
     */
    public void readContact() {
        mProgressDialog.show();
        final List<Map<String, String>> loaded = new ArrayList<Map<String, String>>();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                List<Map<String, String>> temps = new ArrayList<Map<String, String>>();
                List<Map<String, String>> localContacts = getLocalContact();
                if (localContacts != null && !localContacts.isEmpty()) {
                    temps.addAll(localContacts);
                }
                List<Map<String, String>> simContacts = getSimContact(ICC_CONTENT_URI);
                if (simContacts != null && !simContacts.isEmpty()) {
                    temps.addAll(simContacts);
                }
                simContacts = getSimContact(SIM_CONTENT_URI);
                if (simContacts != null && !simContacts.isEmpty()) {
                    temps.addAll(simContacts);
                }
                // Used only as a set of the numbers already taken.
                HashMap<String, String> tempMap = new HashMap<String, String>();
                // Example: a local row 5550100 named Home, then a SIM row 5550100 named SIM1; only
                // the Home row is kept.
                for (int i = 0; i < temps.size(); i++) {
                    Map<String, String> temp = temps.get(i);
                    String number = temp.get(NUMBER);
                    if (!tempMap.containsKey(number)) {
                        // Rows are collected on the background thread and handed to contacts
                        // in onPostExecute.
                        loaded.add(temp);
                        tempMap.put(number, number);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The user may already have dismissed the dialog, so it is dismissed only if it is
                // still showing.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // contacts is changed only here, on the UI thread, and notifyDataSetChanged
                // follows so the adapter's count matches the list.
                contacts.addAll(loaded);
                adapter.notifyDataSetChanged();
            }

        };
        task.execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Map<String, String> data = contacts.get(position);
        ImageView iv = (ImageView) v.findViewById(R.id.check);
        String number = data.get(NUMBER);
        if (selectedContact.containsKey(number)) {
            iv.setImageResource(R.drawable.check_btn_unchecked);
            selectedContact.remove(number);
        } else {
            iv.setImageResource(R.drawable.check_btn_checked);
            selectedContact.put(number, data.get(NAME));
        }
    }

    /**
     * Caches a row's child views in the view tag so recycled rows skip findViewById.
     */
    static class FriendHolder {
        private ImageView checkView;
        private TextView username;
        private TextView usernumber;
    }

    class InviteFriendAdapter extends BaseAdapter {
        public InviteFriendAdapter() {

        }

        @Override
        public int getCount() {
            return contacts == null ? 0 : contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts == null ? null : contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given and fills it from contacts; the check image is
         * always recomputed from selectedContact, so a recycled view never keeps the state of the
         * row it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.more_friend_list, null);
                holder = new FriendHolder();
                holder.checkView = (ImageView) convertView.findViewById(R.id.check);
                holder.username = (TextView) convertView.findViewById(R.id.more_friend_name);
                holder.usernumber = (TextView) convertView.findViewById(R.id.more_friend_number);
                convertView.setTag(holder);
            } else {
                holder = (FriendHolder) convertView.getTag();
            }

            Map<String, String> data = contacts.get(position);
            holder.usernumber.setText(data.get(NUMBER));
            holder.username.setText(data.get(NAME));
            if (selectedContact.containsKey(data.get(NUMBER))) {
                holder.checkView.setImageResource(R.drawable.check_btn_checked);
            } else {
                holder.checkView.setImageResource(R.drawable.check_btn_unchecked);
            }
            return convertView;
        }

    }
}
