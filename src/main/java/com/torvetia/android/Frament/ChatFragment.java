/*
 * Shows one chat session and sends new text or image messages into it. onCreate reads the session
 * id from the arguments. onCreateView injects the dependencies, registers on the Otto bus and
 * loads the session's messages into a ChatAdapter; onDestroyView unregisters, so the subscription
 * is bracketed by the view's lifetime. Enter, the send button and camera or album results all end
 * in sendMessage(String, Uri). That method shows the message, stores it through databaseManager,
 * then pushes it out through either the Wi-Fi Direct handler or the Bluetooth service. Incoming
 * messages arrive as bus events and are appended on the UI thread.
 */
package com.torvetia.android.Frament;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.torvetia.android.Adapter.ChatAdapter;
import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Constant.Constants;
import com.torvetia.android.Model.MyDevice;
import com.torvetia.android.R;
import com.torvetia.android.Service.BluetoothConnectionService;
import com.torvetia.android.Service.ConnectionService;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.Log;
import com.torvetia.android.Util.MediaUtil;
import com.torvetia.android.Util.PermissionManager;
import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.db.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class ChatFragment extends Fragment {
    public static final String ARG_OTHER_NAME = "ARG_OTHER_NAME";
    public static final String ARG_SESSION_ID = "ARG_SESSION_ID";
    private static final String TAG = "ChatFragment";
    @Inject
    Bus bus;
    @Inject
    IDatabaseManager databaseManager;
    @Inject
    OfflineSharedPref offlineSharedPref;
    private String otherName;
    /**
     * Boxed Long taken from the arguments. It is used to load the session, to tag outgoing
     * messages and to build photo file names.
     */
    private Long sessionId;
    private RecyclerView chatRecyclerView;
    private ChatAdapter adapter;
    private EmojiconsPopup popup;
    private FloatingActionButton fab;
    private EmojiconEditText messageEditText;
    private View rootView;
    /**
     * Loaded in onCreateView; updateLastOpenTime reads its own fresh copy instead of this field.
     */
    private ChatSession session;
    private ImageButton emoticonView;
    private ImageButton albumView;
    private ImageButton cameraView;
    /**
     * Kept in a field because the camera result for request code 12 must find the same file name
     * that was chosen at launch.
     */
    private String cameraFileName;
    /**
     * Consumes only Enter key-downs. Every other key, and Enter's key-up, returns false, so the
     * edit text handles it normally.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            if (v == messageEditText) {
                sendMessage(messageEditText.getText().toString().trim());
            }
            return true;
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == fab) {
                sendMessage(messageEditText.getText().toString().trim());
            }

        }
    };
    private final TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        // if no text is input, disable the send button;
        // if text is input, enable the send button
        @Override
        public void afterTextChanged(Editable s) {
            // Trimming makes whitespace-only input count as empty, the same rule
            // sendMessage(String) applies.
            if (s.toString().trim().length() == 0) {
                fab.setImageResource(R.drawable.ic_send_grey_24dp);
                fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.iron)));
                fab.setEnabled(false);
            } else {
                fab.setImageResource(R.drawable.ic_send_white_24dp);
                fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                fab.setEnabled(true);
            }
        }
    };

    public ChatFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param otherName Other user's name.
     * @param sessionId Id of the chat session.
     * @return A new instance of fragment ChatFragment.
     */
    public static ChatFragment newInstance(String otherName, Long sessionId) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OTHER_NAME, otherName);
        // putLong takes a primitive long, so a null sessionId throws on unboxing here.
        args.putLong(ARG_SESSION_ID, sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong returns a primitive that is boxed into sessionId, so it is never null once
        // arguments exist. A missing key gives 0, and the null check below fires only when there
        // are no arguments at all.
        if (getArguments() != null) {
            otherName = getArguments().getString(ARG_OTHER_NAME);
            sessionId = getArguments().getLong(ARG_SESSION_ID);
        }

        if (sessionId == null) {
            getActivity().finish();
        }

        // Keeps this instance across activity recreation on configuration changes. Fields such as
        // cameraFileName therefore survive a rotation while the camera app is open.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        updateLastOpenTime();
    }

    /**
     * Reloads the session by id, stamps the current time in milliseconds and writes it back; a
     * session that isn't found is skipped. It is called from both onStart and onStop, so the
     * stored time reflects both entering and leaving the chat.
     */
    private void updateLastOpenTime() {
        ChatSession session = databaseManager.getChatSessionById(sessionId);
        if (session != null) {
            session.setLastOpenTime(System.currentTimeMillis());
            databaseManager.insertOrUpdateChatSession(session);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        updateLastOpenTime();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the register call in onCreateView, so events stop reaching adapter and
        // chatRecyclerView once the view is gone. A recreated view registers again.
        bus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ((OfflineApplication) getActivity().getApplication()).getAppComponent().inject(this);
        // The inject call just above must run first, because bus, databaseManager and
        // offlineSharedPref are null until it does.
        bus.register(this);

        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        rootView = view.findViewById(R.id.root_view);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        messageEditText = (EmojiconEditText) view.findViewById(R.id.chat_edit_text);
        emoticonView = (ImageButton) view.findViewById(R.id.emoticon_image_view);
        albumView = (ImageButton) view.findViewById(R.id.album_image_view);
        cameraView = (ImageButton) view.findViewById(R.id.camera_image_view);

        // Has to come after the findViewById calls. The popup's emoji and backspace helpers
        // capture messageEditText, and its dismiss listener uses emoticonView.
        setupEmojiconPopup(rootView);

        emoticonView.setOnClickListener(emojiButtonListener);
        albumView.setOnClickListener(albumButtonListener);
        cameraView.setOnClickListener(cameraButtonListener);
        messageEditText.setOnKeyListener(keyListener);
        fab.setOnClickListener(clickListener);
        messageEditText.addTextChangedListener(watcher);


        chatRecyclerView = (RecyclerView) view.findViewById(R.id.chatRecyclerView);
        session = databaseManager.getChatSessionById(sessionId);

        List<Message> messages = session.getSessionMessages();
        // The adapter gets the session's from-user, which is looked up separately from the
        // session's message list.
        User user = databaseManager.getUserById(session.getFromUserId());

        adapter = new ChatAdapter(messages, user, getContext());
        chatRecyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the newest messages at the bottom and in view when the list
        // opens.
        layoutManager.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(layoutManager);

        return view;
    }

    /**
     * Image messages carry empty text plus the uri, so they bypass the empty-text check in
     * sendMessage(String).
     */
    private void sendMessage(Uri uri) {
        sendMessage("", uri);
    }

    private void sendMessage(String messageText) {
        // Whitespace-only text is dropped. Both callers already pass trimmed text, so this check
        // repeats theirs.
        if (messageText.trim().length() == 0) {
            return;
        }

        sendMessage(messageText, null);
    }

    /**
     * Builds a message as sent from this device: the user id comes from Installation, the name
     * from the USER_NAME_KEY preference, the status is SENT, the type is SELF, and it carries the
     * current time and this session. The message is shown first, then stored, then pushed out.
     * Clearing the edit box last lets the watcher disable the send button.
     */
    private void sendMessage(String messageText, Uri uri) {
        Message message = new Message();
        message.setUserId(Installation.id(getContext()));
        message.setUserName(offlineSharedPref.getString("USER_NAME_KEY"));
        message.setMessageStatus("SENT");
        message.setMessageText(messageText);
        if (uri != null) {
            message.setUri(uri.toString());
        }
        message.setUserType("SELF");
        message.setMessageTime(new Date().getTime());
        message.setSessionId(sessionId);

        adapter.add(message);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Scrolls to the last index, which holds the message just added; with 4 items that is
            // position 3.
            chatRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }

        // The instance returned by the database replaces the local one, and that returned instance
        // is what gets pushed out.
        message = databaseManager.insertOrUpdateMessage(message);

        pushOutMessage(message);

        messageEditText.setText("");
    }

    /**
     * Chooses the transport from the WIFI_DIRECT_MODE_KEY preference. When it is true, the message
     * is posted as obj with what MSG_PUSHOUT_DATA to the ConnectionService handler, and the send
     * happens when that handler processes it. Otherwise the message goes directly to the Bluetooth
     * service singleton.
     */
    private void pushOutMessage(Message message) {
        if (offlineSharedPref.getBoolean("WIFI_DIRECT_MODE_KEY")) {
            Handler handler = ConnectionService.getInstance().getHandler();
            android.os.Message msg = handler.obtainMessage();
            msg.what = Constants.MSG_PUSHOUT_DATA;
            msg.obj = message;
            handler.sendMessage(msg);
        } else {
            BluetoothConnectionService connectionService =
                    BluetoothConnectionService
                            .getInstance(getActivity().getApplication());

            connectionService.sendMessage(message);
        }
    }

    /**
     * Sets up the emoji popup on top of the soft keyboard.
     *
     * @param rootView the root view used to size the keyboard popup
     */
    private void setupEmojiconPopup(View rootView) {
        popup = new EmojiconsPopup(rootView, getContext());

        popup.setSizeForSoftKeyboard();

        // Restores the smiley icon whenever the popup closes, undoing the keyboard icon set when
        // the popup was shown.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(emoticonView, R.drawable.ic_tag_faces_black_24dp);
            }
        });

        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // When the soft keyboard hides, an open emoji popup is closed with it.
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });

        // Both helpers are bound to messageEditText, so emoji taps and the popup's backspace act
        // on the message box.
        popup.setOnEmojiconClickedListener(new EmojiconsPopup.OnEmojiconClickedListenerHelper(messageEditText));
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListenerHelper(messageEditText));
    }

    private void changeEmojiKeyboardIcon(ImageButton iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setBackgroundResource(drawableResourceId);
    }

    /**
     * From Android M on, READ_EXTERNAL_STORAGE is checked first; older versions go straight to the
     * pick. Request code 13 marks the pick for onActivityResult.
     */
    private final View.OnClickListener albumButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasAlbumPermission = ActivityCompat
                        .checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

                if (hasAlbumPermission != PackageManager.PERMISSION_GRANTED) {
                    // Returns without picking; onRequestPermissionsResult with
                    // PERMISSIONS_REQUEST_ALBUM resumes the pick once granted.
                    PermissionManager.requestAlbumPermission(ChatFragment.this);

                    return;
                }
                Log.d(TAG, "Album permission has already been granted. Pick the album image.");
            }
            MediaUtil.onPickPhoto(ChatFragment.this, 13);
        }
    };

    /**
     * Same permission flow for CAMERA. Each launch builds a new file name from the session id and
     * the current time: session 7 at 1234 ms gives 7_1234_photo.jpg. The name is stored in
     * cameraFileName, and the launch uses request code 12.
     */
    private final View.OnClickListener cameraButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasCameraPermission = ActivityCompat
                        .checkSelfPermission(getContext(), Manifest.permission.CAMERA);

                if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                    // Returns without launching; PERMISSIONS_REQUEST_CAMERA in
                    // onRequestPermissionsResult resumes the capture once granted.
                    PermissionManager.requestCameraPermission(ChatFragment.this);

                    return;
                }
                Log.d(TAG, "CAMERA permission has already been granted. Capture the camera image.");
                cameraFileName = sessionId + "_" + System.currentTimeMillis() + "_photo.jpg";
                MediaUtil.onLaunchCamera(ChatFragment.this, cameraFileName, 12);

            } else {
                cameraFileName = sessionId + "_" + System.currentTimeMillis() + "_photo.jpg";
                MediaUtil.onLaunchCamera(ChatFragment.this, cameraFileName, 12);
            }
        }

    };

    private final View.OnClickListener emojiButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!popup.isShowing()) {

                // If keyboard is visible, simply show the emoji popup
                if (popup.isKeyBoardOpen()) {
                    popup.showAtBottom();
                    changeEmojiKeyboardIcon(emoticonView, R.drawable.ic_keyboard_black_24dp);
                }

                // else, open the text keyboard first and immediately after that show the emoji popup
                else {
                    messageEditText.setFocusableInTouchMode(true);
                    messageEditText.requestFocus();
                    popup.showAtBottomPending();
                    final InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
                    changeEmojiKeyboardIcon(emoticonView, R.drawable.ic_keyboard_black_24dp);
                }
            }

            // If popup is showing, simply dismiss it to show the underlying text keyboard
            else {
                popup.dismiss();
            }
        }
    };

    /**
     * Results other than RESULT_OK, such as a cancelled pick, are only logged. Code 12 resolves
     * the photo from the cameraFileName chosen at launch. Code 13 builds a fresh name with the
     * same pattern and passes it along with the returned intent. A null uri sends nothing, and
     * only the camera path shows a toast for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 12) {
                Uri uri = MediaUtil.onActivityResultForCamera(cameraFileName, getContext());
                if (uri != null) {
                    sendMessage(uri);
                } else {
                    Toast.makeText(getContext(), R.string.no_image_selected, Toast.LENGTH_SHORT).show();
                    Log.w(TAG, "Camera return no bitmap");
                }
            } else if (requestCode == 13) {
                String fileName = sessionId + "_" + System.currentTimeMillis() + "_photo.jpg";
                Uri uri = MediaUtil.onActivityResultForPickPhoto(data, this, fileName);
                if (uri != null) {
                    sendMessage(uri);
                } else {
                    Log.w(TAG, "Album return no bitmap");
                }
            }
        } else {
            Log.d(TAG, "error on activity result: " + resultCode + ": on request code: " + requestCode);
        }
    }

    /**
     * Resumes the action that asked for permission only when exactly one result came back and it
     * is granted. A denial, or an empty result array from an interrupted request, does nothing.
     * Unrecognised request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        if (requestCode == PermissionManager.PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length != 1
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            cameraFileName = sessionId + "_" + System.currentTimeMillis() + "_photo.jpg";
            MediaUtil.onLaunchCamera(ChatFragment.this, cameraFileName, 12);
        } else if (requestCode == PermissionManager.PERMISSIONS_REQUEST_ALBUM) {
            if (grantResults.length != 1
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            MediaUtil.onPickPhoto(ChatFragment.this, 13);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Subscriber for incoming Message events. The adapter update is wrapped in runOnUiThread so it
     * runs on the UI thread whatever thread posted the event. The event is skipped while the
     * fragment has no activity.
     */
    @Subscribe
    public void getNewMessage(final Message message) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.add(message);

                    adapter.notifyDataSetChanged();

                    chatRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
            });
        }
    }


    /**
     * A MyDevice event whose device is null is shown as a disconnection toast; events that carry a
     * device are ignored here.
     */
    @Subscribe
    public void getMyDevice(MyDevice myDevice) {
        if (myDevice.getDevice() == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
        }
    }


}
