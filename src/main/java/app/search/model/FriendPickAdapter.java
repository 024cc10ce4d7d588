/*
 * Backs a picker list that mixes friends, address-book contacts, phone contacts, circles and a
 * typed-number row, each FriendListAdapter.ListItem carrying a type from 1 to 5. getView reuses or
 * inflates a row through getRowView, and bindRow then fills it by type. A section header shows
 * only at the index where that type's section begins, computed from sectionStart, firstIndex,
 * groupOffset and offset. A divider shows only when the next row has the same type. Taps reach
 * clickListener, which reads the ListItem stored on the row and, depending on the type and the
 * host activity's from-source string, opens a chat, returns a result to the caller, or starts
 * phone-number selection; scroll state pauses and resumes two of the photo loaders.
 */
package app.search.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics;
import app.search.model.FriendListAdapter.ListItem;
import app.circle.Circle;
import app.contact.Contact;
import app.contact.PhoneEntry;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import app.solrarex.PhoneNumberUtil;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.search.ContactSearchUtil;
import app.util.BitmapUtil;
import util.ContactPhotoLoader;
import util.FriendPhotoLoader;
import app.util.ImageLoader;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.private_document.SyveViaShareActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseForRestActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;

/**
 * The adapter is also the list's scroll listener, so one object both binds rows and throttles
 * photo loading while the list flings.
 */
public class FriendPickAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
  /**
   * Raw list of FriendListAdapter.ListItem; every read casts, so any other element type fails at
   * bind or click time.
   */
  public ArrayList items;
  public MsgChooseFriendActivity activity;
  public FriendPhotoLoader avatarLoader;
  /**
   * Base index for the circle, contact and phone-contact section headers; bindRow adds the other
   * offsets to it per type.
   */
  public int sectionStart;
  /**
   * First index scanned by buildAlphaIndex, and part of the phone-contact header position.
   */
  public int firstIndex;
  public int groupOffset;
  /**
   * Set to the row chosen in the multi-number dialog, or to 0 when a contact with one number goes
   * to the for-result selection screen.
   */
  public int selectedIndex;
  /**
   * Contact from the last tapped type 2 or 3 row; startPhoneSearch sets it back to null.
   */
  public Contact selectedGroup;
  public ContactPhotoLoader thumbLoader;
  public ImageLoader photoLoader;
  /**
   * Maps a section letter to the first list index that carries it; it is cleared only in
   * updateData.
   */
  public HashMap alphaIndexMap = new HashMap();
  /**
   * Added to every section start; the constructor leaves it at 0, so a nonzero value takes effect
   * only after updateData.
   */
  public int offset = 0;
  private QuickAlphabeticBar alphaBar;

  /**
   * startPhoneSearch treats 0 as having no usable number and shows showNoPhoneDialog instead of
   * opening selection.
   */
  public int phoneMode;
  /**
   * Sent to CallPlanDao as a decimal string, both to look up the phone list and to check call-plan
   * membership.
   */
  public int groupId;
  /**
   * 0 sends a chosen contact to PrivateSelectPhoneNumberActivity and finishes; any other value
   * opens the selection screen for result with request code 2.
   */
  public int pickType;
  /**
   * Starts empty, so the type-5 label reads To "" and a tap on that row shows the error dialog
   * until setQuery runs.
   */
  public String query = "";
  public boolean highlightSearch = false;

  /**
   * Each of the three loaders falls back to the default avatar: friend rows use avatarLoader, type
   * 2 rows photoLoader, type 3 rows thumbLoader.
   */
  public FriendPickAdapter(MsgChooseFriendActivity activity, ArrayList items, int sectionStart, int firstIndex, int groupOffset,
                           QuickAlphabeticBar alphaBar, int groupId, int pickType) {
    this.activity = activity;
    this.items = items;
    avatarLoader = new FriendPhotoLoader(activity, ResourceIds.defaultAvatar);
    thumbLoader = new ContactPhotoLoader(activity, ResourceIds.defaultAvatar);
    photoLoader = new ImageLoader(activity, ResourceIds.defaultAvatar);
    this.sectionStart = sectionStart;
    this.firstIndex = firstIndex;
    this.groupOffset = groupOffset;
    this.groupId = groupId;
    this.pickType = pickType;
    this.alphaBar = alphaBar;

    // The index is built only when at least one row lies at or after firstIndex; with firstIndex 5
    // and five items it is skipped and the bar gets nothing.
    if (firstIndex < items.size()) {
      buildAlphaIndex(alphaBar);
    }
  }

  /**
   * Scans from firstIndex to the end and keeps only the first index seen for each section letter,
   * because containsKey blocks later entries; if rows 7 and 9 both fall under B, B maps to 7. Rows
   * without a contact, such as friends or circles, add nothing. A null bar means no index is built
   * at all.
   */
  public final void buildAlphaIndex(QuickAlphabeticBar alphaIndexer) {
    if (alphaIndexer == null) return;

    int end = items.size();
    for (int i = firstIndex; i < end; i++) {
      if (items != null && items.get(i) != null) {
        if (((ListItem) items.get(i)).contact != null) {
          String letter = ContactSearchUtil.getSectionLetter(((ListItem) items.get(i)).contact.sortKey);
          if (!alphaIndexMap.containsKey(letter)) {
            alphaIndexMap.put(letter, Integer.valueOf(i));
          }
        }
      }
    }

    // The bar receives the same map object, so the clear in updateData also empties what the bar
    // holds until the rebuild.
    alphaIndexer.setAlphaIndexer(alphaIndexMap);
  }

  /**
   * Left empty; only changes in scroll state affect loading.
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  @Override
  public int getCount() {
    // A null list counts as empty, so the list draws no rows.
    if (items == null) return 0;

    return items.size();
  }

  @Override
  public Object getItem(int position) {
    if (items == null) return null;

    // Positions outside 0 to size-1 return null rather than throwing; bindRow relies on this when
    // it binds a row with no item.
    if (position > -1 && position < items.size()) {
      return items.get(position);
    }

    return null;
  }

  @Override
  public long getItemId(int position) {
    if (items == null) return -1;

    if (position > -1 && position < items.size()) {
      // The id is the position itself, so ids are not stable across updateData.
      return position;
    } else {
      return -1;
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // A touch scroll leaves the loaders as they were; they pause only on a fling and resume when
    // the list comes to rest. photoLoader is not paused.
    if (scrollState == SCROLL_STATE_IDLE) {
      resumeLoading();
    } else if (scrollState == SCROLL_STATE_FLING) {
      pauseLoading();
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // After getRowView the view always carries a ViewHolder tag, so the cast holds for both new
    // and reused rows.
    convertView = getRowView(convertView);
    bindRow(position, convertView, (ViewHolder) convertView.getTag());

    return convertView;
  }

  public final View getRowView(View convertView) {
    ViewHolder holder;

    if (convertView == null) {
      holder = new ViewHolder();
      // Inflated without a parent, so the row layout's own root layout parameters are not applied.
      convertView = LayoutInflater.from(activity).inflate(LayoutIds.chooseFriendItem, null);
      holder.nameView = (TextView) convertView.findViewById(ViewIds.name);
      holder.dividerView = (ImageView) convertView.findViewById(ViewIds.divider);
      holder.avatarView = (ImageView) convertView.findViewById(ViewIds.avatar);
      holder.contentLayout = (RelativeLayout) convertView.findViewById(ViewIds.content);
      holder.headerLayout = (RelativeLayout) convertView.findViewById(ViewIds.header);
      holder.headerText = (TextView) convertView.findViewById(ViewIds.headerText);
      holder.rowLayout = (RelativeLayout) convertView.findViewById(ViewIds.row);
      holder.iconView = (ImageView) convertView.findViewById(ViewIds.icon);
      holder.hintText = (TextView) convertView.findViewById(ViewIds.hint);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
      // An earlier bind may have hidden the header on this reused row; it is made visible again
      // and bindRow decides afresh.
      holder.headerLayout.setVisibility(View.VISIBLE);
    }

    // Clears any photo id a previous friend row stored on the avatar; only friend rows with a
    // photo set it again.
    holder.avatarView.setTag(null);
    // The icon and hint belong only to the type-5 row, so they are hidden here and shown again in
    // that case alone.
    holder.iconView.setVisibility(View.GONE);
    holder.hintText.setVisibility(View.GONE);

    return convertView;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public Contact getSelectedGroup() {
    return selectedGroup;
  }

  /**
   * Only the contact-thumbnail and friend-avatar loaders are resumed; photoLoader is not touched
   * here.
   */
  public void resumeLoading() {
    if (thumbLoader != null) {
      thumbLoader.resume();
    }

    if (avatarLoader != null) {
      avatarLoader.resume();
    }
  }

  public void pauseLoading() {
    if (thumbLoader != null) {
      thumbLoader.pause();
    }

    if (avatarLoader != null) {
      avatarLoader.pause();
    }
  }

  /**
   * Ends loading for good: the thumbnail loader is shut down and the avatar loader released, and
   * neither is re-created afterwards.
   */
  public void releaseLoading() {
    if (thumbLoader != null) {
      thumbLoader.shutdown();
    }

    if (avatarLoader != null) {
      avatarLoader.release();
    }
  }

  public final void bindRow(int index, View convertView, ViewHolder holder) {
    ListItem item = (ListItem) getItem(index);
    ListItem next;
    // The divider depends on the row that follows. next stays null once index + 1 reaches
    // items.size(), and a null next hides the divider.
    if ((index + 1) >= items.size()) {
      next = null;
    } else {
      next = (ListItem) getItem(index + 1);
    }
    // Clearing the listener first keeps a reused row with a null item from keeping an earlier
    // row's click action.
    holder.rowLayout.setOnClickListener(null);
    if (item != null) {

      // Divider, content visibility and text colour are reset because a reused type-5 row may have
      // hidden the content and turned the text to the highlight colour.
      holder.dividerView.setVisibility(View.VISIBLE);
      holder.contentLayout.setVisibility(View.VISIBLE);
      holder.nameView.setTextColor(activity.getResources().getColor(ColorRes.normalText));

      showName(item.type, holder);
      // The ListItem stored as the row's tag is what clickListener reads back on a tap.
      holder.rowLayout.setTag(item);
      holder.rowLayout.setOnClickListener(clickListener);

      switch (item.type) {
        case 1:
          Friend friend = item.friend;
          // The friends header sits at offset alone, so with offset 0 it is on row 0.
          setSectionHeader(index, offset, StringIds.friendsHeader, holder);

          long avatarId = friend.phoId;
          // A photo id of 0 gets the default avatar without a load request.
          if (avatarId == 0) {
            holder.avatarView.setImageResource(ResourceIds.defaultAvatar);
          } else {
            holder.avatarView.setTag(Long.valueOf(friend.phoId));
            avatarLoader.requestPhoto(holder.avatarView, friend.phoId);
          }

          // highlightText also sets the text, so each branch sets the name exactly once.
          if (highlightSearch) {
            highlightText(holder.nameView, friend.getName());
          } else {
            holder.nameView.setText(friend.getName());
          }

          if (null != next && next.type == 1) {
            holder.dividerView.setVisibility(View.VISIBLE);
          } else {
            holder.dividerView.setVisibility(View.GONE);
          }

          break;
        case 2:
          Contact item2 = item.contact;
          // The contacts header sits at sectionStart + offset + groupOffset; with sectionStart 3,
          // offset 1 and groupOffset 2 it shows on row 6.
          setSectionHeader(index, sectionStart + offset + groupOffset, StringIds.contactsHeader, holder);

          photoLoader.loadImage(holder.avatarView, item2.contactId);

          if (highlightSearch) {
            highlightText(holder.nameView, item2.displayName);
          } else {
            holder.nameView.setText(item2.displayName);
          }

          PhoneEntry phone = (PhoneEntry) item2.numbers.get(0);

          if (null != next && next.type == 2) {
            holder.dividerView.setVisibility(View.VISIBLE);
          } else {
            holder.dividerView.setVisibility(View.GONE);
          }
          break;
        case 3:
          Contact callee = item.contact;
          // The phone-contacts header also adds firstIndex; with sectionStart 3, groupOffset 2,
          // firstIndex 10 and offset 1 it lands on row 16.
          setSectionHeader(index, sectionStart + groupOffset + firstIndex + offset, StringIds.phoneContactsHeader, holder);
          thumbLoader.loadImage(holder.avatarView, callee.photoId);

          if (highlightSearch) {
            highlightText(holder.nameView, callee.displayName);
          } else {
            holder.nameView.setText(callee.displayName);
          }

          PhoneEntry cphone = (PhoneEntry) callee.numbers.get(0);

          if (null != next && next.type == 3) {
            holder.dividerView.setVisibility(View.VISIBLE);
          } else {
            holder.dividerView.setVisibility(View.GONE);
          }
          break;
        case 4:
          Circle circle = item.extra;
          // With no icon bitmap the circle gets the default circle image; otherwise a rounded copy
          // of the bitmap is shown.
          Bitmap image = circle.getIconBitmap();

          if (highlightSearch) {
            highlightText(holder.nameView, circle.name);
          } else {
            holder.nameView.setText(circle.name);
          }

          if (null != image) {
            Bitmap rounded = BitmapUtil.toRoundedBitmap(image, 2000);
            holder.avatarView.setImageBitmap(rounded);
          } else {
            holder.avatarView.setImageResource(ResourceIds.defaultCircleIcon);
          }

          // Circle headers use sectionStart + offset, unlike contacts, which also add groupOffset.
          setSectionHeader(index, sectionStart + offset, StringIds.circlesHeader, holder);

          if (null != next && next.type == 4) {
            holder.dividerView.setVisibility(View.VISIBLE);
          } else {
            holder.dividerView.setVisibility(View.GONE);
          }
          break;
        case 5:
          // The type-5 row shows the typed query as a new number: its header is always visible,
          // its content layout is hidden and its label uses the highlight colour.
          holder.iconView.setVisibility(View.VISIBLE);
          holder.hintText.setVisibility(View.VISIBLE);
          holder.dividerView.setVisibility(View.GONE);
          holder.headerLayout.setVisibility(View.VISIBLE);
          holder.headerText.setText(activity.getString(StringIds.newNumberHeader));
          holder.contentLayout.setVisibility(View.GONE);
          holder.nameView.setText("To \"" + query + "\"");
          holder.nameView.setTextColor(activity.getResources().getColor(ColorRes.highlight));
          break;
        default:
      }
    }
  }

  /**
   * Colours only the first case-insensitive match; with query "an" and text "Joanna", the match is
   * at 2 and characters 2 to 4 turn the highlight colour. If highlighting is off or the query is
   * empty, the view's text is not changed here.
   */
  public final void highlightText(TextView view, String text) {
    if (highlightSearch && !StringHelper.isEmpty(query)) {
      String key = query.toLowerCase();
      String lower = text.toLowerCase();
      int index = lower.indexOf(key);
      SpannableString ss = new SpannableString(text);

      if (-1 != index) {
        ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ColorRes.highlight)), index, index + query.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      view.setText(ss);
    }
  }

  /**
   * Only type 1 forces the name visible; other types keep whatever visibility the layout or an
   * earlier bind left.
   */
  public final void showName(int type, ViewHolder holder) {
    switch (type) {
      case 1:
        holder.nameView.setVisibility(View.VISIBLE);
        break;
      default:
    }
  }

  /**
   * Shows the header only on the row whose index equals the computed section start, so exactly
   * that row carries the label and every other row of the section hides it.
   */
  public final void setSectionHeader(int index, int sectionStart, int headerId, ViewHolder holder) {
    if (index == sectionStart) {
      holder.headerLayout.setVisibility(View.VISIBLE);
      holder.headerText.setText(headerId);
    } else {
      holder.headerLayout.setVisibility(View.GONE);
    }
  }

  public View.OnClickListener clickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The tag was set in bindRow, so this is the tapped row's ListItem; rows whose item was null
      // never receive this listener.
      ListItem item = (ListItem) v.getTag();

      switch (item.type) {
        case 1:
          String from = activity.getFromSource();
          // With no from-source, a friend tap opens a direct chat (groupType 0, the friend's id as
          // a string) on a cleared task and closes the picker.
          if (activity.getFromSource() == null) {
            Friend friend = item.friend;
            if (friend != null) {
              long friendId = friend.userId;
              Intent intent = new Intent(activity, ChatListViewActivity.class);
              intent.putExtra("groupType", 0);
              intent.putExtra("groupId", "" + friend.userId);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

              activity.startActivity(intent);
              activity.finish();
            }

          } else {
            // For share-style sources the friend's id goes into an intent aimed at ShareActivity;
            // a null friend shows an error and returns without finishing.
            if ("ShareActivity".equals(from)
                || "AlbumCameraActivity".equals(from)
                || "PasswordDetalisActivity".equals(from)
                || "NewNoteActivity".equals(from)
                || "SyveViaShareActivity".equals(from)
                || "ChatActivity".equals(from)) {
              Intent intent = new Intent(activity, ShareActivity.class);
              Friend friend = item.friend;
              if (friend != null) {
                intent.putExtra("groupType", 0);
                intent.putExtra("groupId", "" + friend.userId);
              } else {
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setTitle(StringIds.errorTitle);
                dialog.showMessage(StringIds.errorMessage);
                dialog.setExtraButton(StringIds.okLabel, null);
                dialog.show();
                return;
              }
              // From ChatActivity the same intent is redirected to ChatListViewActivity with
              // albumType 5 and the activity's share data and started directly; the other share
              // sources get it back as the picker's result.
              if ("ChatActivity".equals(from)) {
                intent.setClass(activity, ChatListViewActivity.class);
                intent.putExtra("albumType", "5");
                intent
                    .putParcelableArrayListExtra("datas", activity.getShareDatas());
                activity.startActivity(intent);
                activity.finish();
              } else {
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
              }
            } else if ("ChatListViewActivity".equals(from)) {
              // From ChatListViewActivity the messages go straight to the friend as a group of
              // type 0. A source matching no branch does nothing and the picker stays open.
              Friend friend = item.friend;

              long friendId = friend.userId;
              activity.sendMessagesToGroup(friendId, 0);
              activity.finish();
            }
          }
          break;
        case 4:
          Circle circle = item.extra;
          from = activity.getFromSource();
          // Circles use groupType 3 and also pass their name; the target class differs by source,
          // while ChatListViewActivity sends directly and no source opens the circle chat.
          if (from != null
              && (from.equals("ShareActivity") || from.equals("AlbumCameraActivity")
               || from.equals("PasswordDetalisActivity") || from.equals("ChatActivity"))) {
            Intent intent = new Intent(activity, ShareActivity.class);
            intent.putExtra("groupType", 3);
            intent.putExtra("groupId", "" + circle.circleId);
            intent.putExtra("groupName", circle.name);
            activity.setResult(Activity.RESULT_OK, intent);

          } else if (from != null && from.equals("NewNoteActivity")) {
            Intent intent = new Intent(activity, NewNoteActivity.class);
            intent.putExtra("groupType", 3);
            intent.putExtra("groupId", "" + circle.circleId);
            intent.putExtra("groupName", circle.name);
            activity.setResult(Activity.RESULT_OK, intent);

          } else if (from != null && from.equals("ChatListViewActivity")) {
            activity.sendToGroup(circle.circleId);

          } else if (from != null && from.equals("SyveViaShareActivity")) {
            Intent intent = new Intent(activity, SyveViaShareActivity.class);
            intent.putExtra("groupType", 3);
            intent.putExtra("groupId", "" + circle.circleId);
            intent.putExtra("groupName", circle.name);
            activity.setResult(Activity.RESULT_OK, intent);

          } else {
            Intent intent = new Intent(activity, ChatListViewActivity.class);
            intent.putExtra("from", false);
            intent.putExtra("groupType", 3);
            intent.putExtra("groupId", "" + circle.circleId);
            intent.putExtra("groupName", circle.name);
            // With no matching source the current user is passed as the group owner from the
            // session profile.
            intent.putExtra("groupOwnerId", AppSession.getInstance().getMyProfile().userId);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            activity.startActivity(intent);
          }

          // Runs after every circle branch, so the result set above reaches the caller and the
          // picker closes in all cases.
          activity.finish();
          break;
        case 5:
          // An empty query cannot be dialled, so it shows the error dialog instead.
          if (!StringHelper.isEmpty(query)) {
            startPhoneSearch();
          } else {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(StringIds.errorTitle);
            dialog.showMessage(StringIds.errorMessage);
            dialog.setExtraButton(StringIds.okLabel, null);
            dialog.show();
          }
          break;
        case 2:
          Contact c = item.contact;
          // The tapped contact is recorded before choosing a number; type 2 asks for the SIM
          // option and type 3 does not.
          selectedGroup = c;
          choosePhoneNumber(c, true);
          break;
        case 3:
          Contact callee = item.contact;
          selectedGroup = callee;
          choosePhoneNumber(callee, false);
          break;

      }
    }
  };

  /**
   * Setters here do not redraw; the new value applies the next time rows are bound.
   */
  public void setHighlightSearch(boolean highlightSearch) {
    this.highlightSearch = highlightSearch;
  }

  /**
   * Replaces the list and every section offset together, then redraws. offset can only be changed
   * here. The alphabet index is rebuilt from the new list.
   */
  public void updateData(ArrayList items, int sectionStart, int firstIndex, int groupOffset, int offset) {
    this.items = items;
    this.sectionStart = sectionStart;
    this.firstIndex = firstIndex;
    this.groupOffset = groupOffset;
    this.offset = offset;
    alphaIndexMap.clear();
    if (items != null && firstIndex < items.size()) {
      buildAlphaIndex(alphaBar);
    }
    this.notifyDataSetChanged();
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public void setPhoneMode(int phoneMode) {
    this.phoneMode = phoneMode;
  }

  /**
   * With more than one number, a dialog lists each as label:number with a cancel entry added last;
   * with two numbers the list has three entries and index 2 cancels. With one number it goes
   * straight to selection.
   */
  public final void choosePhoneNumber(Contact contact, boolean isShowSim) {
    int size = contact.numbers.size();

    if (size > 1) {
      AlertDialog.Builder alert = new AlertDialog.Builder(activity);
      List<String> list = new ArrayList<String>();

      for (int i = 0; i < contact.numbers.size(); i++) {
        PhoneEntry phone = (PhoneEntry) contact.numbers.get(i);
        String label = getTypeLabel(phone.labelType, activity);
        list.add(label + ":" + phone.number);
      }

      // count includes the cancel entry, so which == count - 1 is always cancel.
      final int count = list.size() + 1;
      String items[] = new String[count];
      list.add(activity.getString(StringIds.cancelLabel));
      list.toArray(items);
      alert.setItems(items, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Cancel leaves selectedIndex and the picker unchanged.
          if (which == count - 1) return;

          selectedIndex = which;
          if (pickType == 0) {
            Intent intent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
            activity.startActivity(intent);
            activity.finish();
          } else {
            Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseForRestActivity.class);
            intent.putExtra("from", "ChooseFriendActivity");
            intent.putExtra("is_show_sim", isShowSim);
            intent.putExtra("title", "query_text");
            intent.putParcelableArrayListExtra(
                "phone_list",
                CallPlanDao.getPhoneList("" + groupId, "query_text"));
            // Request code 2 is shared by the multi-number, single-number and typed-number paths.
            activity.startActivityForResult(intent, 2);
          }
        }
      });

      alert.create().show();
    } else {
      if (pickType == 0) {
        Intent intent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
        activity.startActivity(intent);
        activity.finish();
      } else {
        Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseForRestActivity.class);
        intent.putExtra("from", "ChooseFriendActivity");
        intent.putExtra("is_show_sim", isShowSim);
        // The only number is index 0, recorded before the selection screen opens.
        selectedIndex = 0;
        intent.putExtra("title", "query_text");
        intent.putParcelableArrayListExtra(
            "phone_list",
            CallPlanDao.getPhoneList("" + groupId, "query_text"));
        activity.startActivityForResult(intent, 2);
      }
    }
  }

  /**
   * Normalizes the typed query and, if a number can be used, hands it to the selection screen and
   * stores it in the activity's pendingNumber; an empty query does nothing.
   */
  public final void startPhoneSearch() {
    String number = query;

    if (!StringHelper.isEmpty(number)) {
      number = PhoneNumberUtil.normalizePhoneNumber(number);

      int count = phoneMode;

      if (count == 0) {
        showNoPhoneDialog();
      } else {
        activity.pendingNumber = number;
        // Cleared so a contact tapped earlier is not taken as the source of this typed number.
        selectedGroup = null;

        Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseForRestActivity.class);
        intent.putExtra("from", "ChooseFriendActivity");
        intent.putExtra("is_show_sim", false);
        intent.putExtra("title", "query_text");
        intent.putExtra("search_input_phone_number", number);
        intent.putParcelableArrayListExtra(
            "phone_list",
            CallPlanDao.getPhoneList("" + groupId, "query_text", true));
        activity.startActivityForResult(intent, 2);
      }
    }
  }

  /**
   * Holds each child view, found once when the row is inflated and reused on every later bind.
   */
  public static class ViewHolder {
    public ImageView dividerView;
    public ImageView avatarView;
    public TextView nameView;
    public ImageView iconView;
    public TextView hintText;
    public RelativeLayout headerLayout;
    public TextView headerText;
    public RelativeLayout rowLayout;
    public RelativeLayout contentLayout;
  }

  /**
   * Turns a ContactsContract phone type into a label for the number dialog; any type not listed,
   * including custom ones, is shown with the mobile label.
   */
  public final String getTypeLabel(int label, Context mContext) {
    switch (label) {
      case Phone.TYPE_OTHER:
        return mContext.getResources().getString(
            StringIds.otherLabel);
      case Phone.TYPE_ASSISTANT:
        return mContext.getResources().getString(
            StringIds.assistantLabel);
      case Phone.TYPE_FAX_WORK:
        return mContext.getResources().getString(
            StringIds.faxWorkLabel);
      case Phone.TYPE_WORK:
        return mContext.getResources().getString(
            StringIds.workLabel);
      case Phone.TYPE_RADIO:
        return mContext.getResources().getString(
            StringIds.radioLabel);
      case Phone.TYPE_FAX_HOME:
        return mContext.getResources().getString(
            StringIds.faxHomeLabel);
      case Phone.TYPE_CAR:
        return mContext.getResources().getString(
            StringIds.carLabel);
      case Phone.TYPE_MOBILE:
        return mContext.getResources().getString(
            StringIds.mobileLabel);
      case Phone.TYPE_CALLBACK:
        return mContext.getResources().getString(
            StringIds.callbackLabel);
      case Phone.TYPE_PAGER:
        return mContext.getResources().getString(
            StringIds.pagerLabel);
      case Phone.TYPE_COMPANY_MAIN:
        return mContext.getResources().getString(
            StringIds.companyMainLabel);
      case Phone.TYPE_HOME:
        return mContext.getResources().getString(
            StringIds.homeLabel);
      default:
        return mContext.getResources().getString(
            StringIds.mobileLabel);
    }
  }

  // Tells the user that no private number can be used yet.
  public void showNoPhoneDialog() {
    // Call-plan users are sent to the number manager on OK; everyone else is offered
    // PrivateSelectPhoneNumberActivity, and that choice is logged as an analytics event.
    int planId = groupId;

    if (CallPlanDao.isCallPlanUser("" + planId)) {
      MessageDialog dialog = new MessageDialog(activity);

      dialog.setTitle(StringIds.noNumberTitle);
      dialog.showMessage(StringIds.manageNumberMessage);
      dialog.setExtraButton(StringIds.okLabel, new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent i = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
          activity.startActivity(i);
        }
      });

      dialog.show();
    } else {
      MessageDialog dialog = new MessageDialog(activity);

      dialog.setTitle(StringIds.noNumberTitle);
      dialog.showMessage(StringIds.getNumberMessage);
      // The confirm button carries the cancel text and no action, while the cancel button carries
      // the get-now text and opens number selection.
      dialog.setConfirmButton(StringIds.cancelLabel, null);
      dialog.setCancelButton(StringIds.getNowLabel, new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent i = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
          activity.startActivity(i);
          Analytics.logEvent("phone_number", "select_country_getnow_view");
        }
      });

      dialog.show();
    }
  }

}
