/*
 * Dispatches integer-keyed events to registered observers through one shared instance that keeps
 * an observer list per event id. Each observer must implement NotificationCenterDelegate, because
 * it is cast to that type when an event is posted. Adding or removing an observer while a post is
 * being delivered is deferred and applied once the outermost post finishes, so a delivery loop
 * never sees its list change. While an animation is flagged as running, ordinary posts are queued
 * and replayed in order when the flag is cleared.
 */
package com.torrevex.cashewnut.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationCenter {
    /**
     * Registered observers per event id; the direct add path keeps each observer at most once per
     * id.
     */
    private SparseArray<ArrayList<Object>> observers = new SparseArray<>();
    /**
     * Removals requested mid-broadcast, keyed by event id; they are replayed before the pending
     * additions.
     */
    private SparseArray<ArrayList<Object>> removeAfterBroadcast = new SparseArray<>();
    private SparseArray<ArrayList<Object>> addAfterBroadcast = new SparseArray<>();
    private ArrayList<NotificationCenter.DelayedPost> delayedPosts = new ArrayList<>();

    /**
     * Event ids used as SparseArray keys; they must stay distinct, or observers of one event would
     * also receive the other.
     */
    public static final int addMessage = 1;
    public static final int updateMessage = 2;
    public static final int deleteMessage = 3;

    public static final int updateGroup = 4;
    public static final int addGroupMessage = 5;
    public static final int updateGroupMessage = 6;
    public static final int deleteGroupMessage = 7;

    public static final int addContactMessage = 8;
    public static final int updateContactMessage = 9;
    public static final int deleteContactMessage = 10;

    public static final int screenshotTook = 11;

    public static final int missedCalls = 12;
    public static final int callDuration = 13;

    public static final int addContact = 14;
    public static final int updateProfile = 15;

    public static final int updateGroupImage = 16;
    public static final int updateRequests = 17;

    public static final int resetAllData = 18;
    public static final int networkUpdate = 19;
    public static final int FingerPrintSucess = 20;

    public static final int paymentUpdate = 21;
    public static final int groupcheckFeature = 22;

    public static final int completeLogout = 23;
    public static final int remoteWipe = 24;
    public static final int updateSubscription = 25;
    public static final int firebaseNetworkChange = 26;
    public static final int showTutorial = 27;


    private boolean animationInProgress;
    /**
     * Nesting depth of posts being delivered: a delegate that posts from its callback raises it to
     * 2, and deferred changes apply only when it returns to 0.
     */
    private int broadcasting = 0;

    private static volatile NotificationCenter Instance = null;

    /**
     * Double-checked locking: the volatile field plus the second check inside the lock create a
     * single instance even if threads race on first use.
     */
    public static NotificationCenter getInstance() {
        NotificationCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new NotificationCenter();
                }
            }
        }
        return localInstance;
    }

    public void setAnimationInProgress(boolean inProgress) {
        this.animationInProgress = inProgress;
        // Queued posts are replayed in arrival order with force true, then the queue is emptied;
        // setting the flag to true only stores it.
        if (!this.animationInProgress) {
            if (!this.delayedPosts.isEmpty()) {
                Iterator<NotificationCenter.DelayedPost> iterator = this.delayedPosts.iterator();
                while (iterator.hasNext()) {
                    NotificationCenter.DelayedPost delayedPost = iterator.next();
                    postNotificationNameInternal(delayedPost.id, true, delayedPost.args);
                }
                this.delayedPosts.clear();
            }
        }
    }

    public void postNotificationName(int id, Object...args) {
        postNotificationNameInternal(id, false, args);
    }

    /**
     * With force true the post is delivered even during an animation; otherwise it is queued as a
     * DelayedPost and reaches no observer until the flag is cleared.
     */
    public void postNotificationNameInternal(int id, boolean force, Object... args) {
        if ((force) || (!this.animationInProgress)) {
            this.broadcasting += 1;
            ArrayList<Object> list = this.observers.get(id);
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    // The cast throws ClassCastException here, not at registration, if an observer
                    // does not implement the delegate interface.
                    NotificationCenter.NotificationCenterDelegate delegate = (NotificationCenter.NotificationCenterDelegate) list.get(i);
                    delegate.didReceivedNotification(id, args);
                }
            }
            this.broadcasting -= 1;
            // Only the outermost post applies deferred changes; removals run before additions, so
            // an observer removed and re-added during one broadcast ends up registered.
            if (this.broadcasting == 0) {
                if (this.removeAfterBroadcast.size() != 0) {
                    for (int j = 0; j < this.removeAfterBroadcast.size(); j++) {
                        int k = this.removeAfterBroadcast.keyAt(j);
                        ArrayList<Object> removals = this.removeAfterBroadcast.get(k);
                        for (int m = 0; m < removals.size(); m++) {
                            // broadcasting is 0 here, so removeObserver edits the live list
                            // instead of deferring again.
                            removeObserver(removals.get(m), k);
                        }
                    }
                    this.removeAfterBroadcast.clear();
                }
                if (this.addAfterBroadcast.size() != 0) {
                    for (int i1 = 0; i1 < this.addAfterBroadcast.size(); i1++) {
                        int i2 = this.addAfterBroadcast.keyAt(i1);
                        ArrayList<Object> additions = this.addAfterBroadcast.get(i2);
                        for (int i3 = 0; i3 < additions.size(); i3++) {
                            addObserver(additions.get(i3), i2);
                        }
                    }
                    this.addAfterBroadcast.clear();
                }
            }
        } else {
            this.delayedPosts.add(new NotificationCenter.DelayedPost(id, args));
        }
    }

    /**
     * During a broadcast the observer is parked without a duplicate check; the replay calls this
     * method again with broadcasting at 0, which then drops duplicates.
     */
    public void addObserver(Object observer, int id) {
        if (this.broadcasting != 0) {
            ArrayList<Object> list = this.addAfterBroadcast.get(id);
            if (list == null) {
                list = new ArrayList<>();
                this.addAfterBroadcast.put(id, list);
            }
            list.add(observer);
        } else {
            ArrayList<Object> list = this.observers.get(id);
            if (list == null) {
                list = new ArrayList<>();
                this.observers.put(id, list);
            }
            if (list.contains(observer)) {
                return;
            }
            list.add(observer);
        }
    }

    /**
     * Outside a broadcast, removes the first matching entry if the id has a list; an unknown id or
     * observer is ignored.
     */
    public void removeObserver(Object observer, int id) {
        if (this.broadcasting != 0) {
            ArrayList<Object> list = this.removeAfterBroadcast.get(id);
            if (list == null) {
                list = new ArrayList<>();
                this.removeAfterBroadcast.put(id, list);
            }
            list.add(observer);
        } else {
            ArrayList<Object> list = this.observers.get(id);
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    private class DelayedPost {
        private int id;
        private Object[] args;

        private DelayedPost(int id, Object[] args) {
            this.id = id;
            this.args = args;
        }
    }

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }


}
