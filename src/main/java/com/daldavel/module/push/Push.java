/*
 * Wraps the push service behind a single Push object that passes settings, agreement flags, local
 * push registration and receive callbacks on to PushImpl.INSTANCE, logging each call through
 * LoggerImpl. A local push can arrive as positional arguments, a JSONObject or a Bundle. The
 * positional overloads fill a RegisterLocalPushData holder that becomes a LocalPush. All three
 * routes meet in the private registerLocalPush, and only when getPush() reports 1. State lives in
 * static fields shared by every caller: isStarted, set by start(), decides whether
 * registerCallbackHandler installs the forwarding listener through sendCallback, and
 * pushNotice/pushNight cache the last agreement values read back from PushImpl.
 */
package com.daldavel.module.push;

import android.content.Context;
import android.os.Bundle;

import com.prilerex.hivecore.Logger;
import com.galvivo.Push.LocalPush;
import com.galvivo.Push.LocalPushListener;
import com.galvivo.Push.RemotePush;
import com.galvivo.Push.RemotePushListener;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.configuration.ModuleConst;
import com.galvivo.push.PushImpl;

import org.json.JSONObject;

/**
* Push Service Manager
*/
public class Push {

    /**
     * Lazily created single instance handed out by getInstance; being static, every caller in the
     * process shares it.
     */
    private static Push mPush = null;
    private static final String LOG_TAG = "Push";
    /**
     * Becomes true in start(), and nothing in this class sets it back to false; it decides whether
     * setExtendsSenderIDs still stores IDs and whether registerCallbackHandler goes on to
     * sendCallback.
     */
    private static boolean isStarted = false;
    /**
     * Last notice-agreement value written by the getAgreeNotice listener; it starts false, so
     * getAgreeNotice returns 0 until a non-null RemotePush has been seen.
     */
    private static Boolean pushNotice = false;
    /**
     * Night-agreement counterpart of pushNotice, written only by the getAgreeNight listener.
     */
    private static Boolean pushNight = false;
    /**
     * Receiver for forwarded push events; it is static, so the instance methods that assign it
     * through this and the static sendCallback share one slot, and forwarders read it each time an
     * event arrives.
     */
    private static PushCallback pushCallback = null;

    @Deprecated
    public static final int DEFAULT_TRUE = 1;
    @Deprecated
    public static final int DEFAULT_FALSE = 0;

    /**
     * The on-value used by setAgree, the getAgree methods and every registerLocalpush gate; only
     * exactly 1 counts as on, and any other int, including USER_TRUE, is treated as off.
     */
    public static final int PUSH_TRUE = 1;
    public static final int PUSH_FALSE = 0;
    public static final int USER_TRUE = 3;
    public static final int USER_FALSE = 2;

    private Context context = null;
    /**
     * Written by setExtendsSenderIDs, and only while isStarted is false.
     */
    private String[] senderIDsArr = null;

    private Push(Context context) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "Push");
    }

    /**
     * Only the context passed on the call that creates the instance reaches the constructor; later
     * calls get the same object whatever context they pass.
     */
    public static Push getInstance(Context context) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getInstance");
        // The outer check skips locking once the instance exists; the inner check, under the
        // Push.class lock, stops two threads that both saw null from each building an instance.
        if (mPush == null) {
            synchronized (Push.class) {
                if (mPush == null) {
                    mPush = new Push(context);
                }
            }
        }
        return mPush;
    }

    @Deprecated
    public void setUseTestServer(boolean useTestServer) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setUseTestServer, deprecated");
    }
    
    /**
     * Stores the sender IDs only before start(), and returns true in every case. After start, or
     * when senderIDs is null, the stored array is left as it was. Calling with no arguments passes
     * an empty array, not null, so it replaces the stored IDs with none. Example:
     * setExtendsSenderIDs("a"), then start(), then setExtendsSenderIDs("b") leaves {"a"} stored.
     */
    public boolean setExtendsSenderIDs(String... senderIDs) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setExtendsSenderIDs");
        // Only applied before start() is called
       if (isStarted == false) {
           if (senderIDs != null) this.senderIDsArr = senderIDs;
       }      
       return true;
    }

    @Deprecated
    public void setUseThirdPartyPush(boolean useThird) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setExtendsSenderIDs, deprecated");
    }

    @Deprecated
    public void setVID(String vid) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setVID, deprecated");
    }
    
    /**
     * If you would like to see the log, use this method
     *
     * @param use
     *            true if it want to see log in the logcat
     */
    public void setLogged(boolean use) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setLogged");
        // Toggles Logger.INSTANCE from hivecore, not the LoggerImpl.INSTANCE that writes this
        // class's own log lines.
        Logger.INSTANCE.setLogEnable(use);
    }
    
    /**
     * If you ready, use this method.
     */
    public void start() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "start");
        // Only marks the module as started; nothing is handed to PushImpl here. After this call,
        // setExtendsSenderIDs stops storing IDs, and registerCallbackHandler goes on to
        // sendCallback. A handler registered before start() must therefore be registered again to
        // be wired up.
        isStarted = true;
    }

    /**
     * get Push module version
     *
     * @return Push module version
     */
    public String getVersion() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getVersion");
        // Reads the Push entry from the configuration module rather than holding a version string
        // in this class.
        return ConfigurationImpl.INSTANCE.getModuleVersion(ModuleConst.ModuleVersion.Push);  
    }

    /**
     * Set Push.
     *
     * @param push
     *            1 for on, otherwise off
     */
    public synchronized void setPush(int push) {
        // Whatever getPush() later reads back from PushImpl gates every registerLocalpush
        // overload, which proceeds only on PUSH_TRUE.
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPush");
        PushImpl.INSTANCE.setPush(push);
    }

    /**
     * Set Sound.
     *
     * @param sound
     *            1 for on, otherwise off
     */
    public synchronized void setSound(int sound) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setSound");
        // Passed through with no range check here, so values other than 0 and 1 reach PushImpl as
        // given; setPush and setVib behave the same way.
        PushImpl.INSTANCE.setSound(sound);
    }

    /**
     * Set Vib.
     *
     * @param vib
     *            1 for on, otherwise off
     */
    public synchronized void setVib(int vib) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setVib");        
        PushImpl.INSTANCE.setVib(vib);
    }

    /**
     * Push setting.
     *
     * @param notice
     *            notice push, 1 for agree
     * @param night
     *            night push, 1 for agree
     */
    public synchronized void setAgree(int notice, int night) {
        // Builds a fresh RemotePush carrying just the two agreement flags and hands it to
        // PushImpl. The listener only logs, so the caller gets no result, and pushNotice/pushNight
        // are not updated by this call.
        LoggerImpl.INSTANCE.i(LOG_TAG, "setAgree");        
        RemotePush push = new RemotePush();
        // Only exactly PUSH_TRUE agrees: setAgree(1, 0) gives notice true and night false, and
        // setAgree(3, 3) with USER_TRUE gives both false.
        push.setAgreeNotice(notice == PUSH_TRUE);
        push.setAgreeNight(night == PUSH_TRUE);
        
        PushImpl.INSTANCE.setRemotePush(push, new RemotePushListener() {
            
            @Override
            public void onPushToken(ResultAPI resultAPI, RemotePush push) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "setAgree, onPushToken");
            }
        });
    }
    
    /**
     * get Push On/Off
     *
     * @return isPush
     */
    public int getPush() {        
        LoggerImpl.INSTANCE.i(LOG_TAG, "getPush");
       return PushImpl.INSTANCE.getPush();
    }

    /**
     * get Sound On/Off
     *
     * @return isSound
     */
    public int getSound() {        
        LoggerImpl.INSTANCE.i(LOG_TAG, "getSound");
       return PushImpl.INSTANCE.getSound();
    }

    /**
     * get Vib On/Off
     *
     * @return vib
     */
    public int getVib() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getVib");
        return PushImpl.INSTANCE.getVib();
    }

    /**
     * get Notice push setting status
     *
     * @return 1 if agreed, otherwise 0
     */
    public int getAgreeNotice() {
        // Asks PushImpl for the current RemotePush, then returns the cached pushNotice as it
        // stands once getRemotePush returns. The listener refreshes the cache only for a non-null
        // push. If the listener runs after this method has returned, the new value appears on the
        // next call.
        LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNotice");
        PushImpl.INSTANCE.getRemotePush(new RemotePushListener() {
            
            @Override
            public void onPushToken(ResultAPI resultAPI, RemotePush push) {
                // A null push leaves the earlier cached value in place, so a failed read does not
                // reset agreement to false.
                if (push != null) {
                    pushNotice = push.isAgreeNotice();
                    LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNotice, pushNotice callback : " + pushNotice);
                    
                }
            }
        });
        LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNotice, pushNotice : " + pushNotice);
        // Maps the cached flag to PUSH_TRUE (1) or PUSH_FALSE (0).
        return pushNotice ? PUSH_TRUE : PUSH_FALSE;
    }

    /**
     * get Night push setting status
     *
     * @return 1 if agreed, otherwise 0
     */
    public int getAgreeNight() {
        // Mirrors getAgreeNotice for the night flag, with its own pushNight cache and the same
        // timing between the listener and the returned value.
        LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNight");
        PushImpl.INSTANCE.getRemotePush(new RemotePushListener() {
            
            @Override
            public void onPushToken(ResultAPI resultAPI, RemotePush push) {
                if (push != null) {
                    pushNight = push.isAgreeNight();
                    LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNight, pushNight callback : " + pushNight);
                }
            }
        });
        LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNight, pushNight : " + pushNight);
        return pushNight ? PUSH_TRUE : PUSH_FALSE;
    }

    /**
     * Register localpush.
     *
     * @param noticeID
     * @param title
     * @param msg
     * @param ticker
     * @param type
     * @param icon
     * @param sound
     * @param active
     * @param after
     */
    public synchronized void registerLocalpush(int noticeID, String title, String msg,
            String ticker, String type, String icon, String sound, String active, long after) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.11)");
        // Registration proceeds only when getPush() returns exactly PUSH_TRUE; otherwise the
        // request is logged and dropped, and the caller gets no listener call or error.
        if (getPush() == PUSH_TRUE) {
            // The holder starts with empty strings and zero numbers, so fields this overload does
            // not take (bigmsg, broadcastAction, buckettype, bucketsize, bigpicture) reach
            // LocalPush as "" or 0.
            RegisterLocalPushData data = new RegisterLocalPushData();
            data.set(noticeID, title, msg, ticker, type, icon, sound, active, after);
            registerLocalPush(data.getLocalPushData());
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.11), isPush is false");
        }
    }
    
    /**
     * Register localpush.
     *
     * @param noticeID
     * @param title
     * @param msg
     * @param ticker
     * @param type
     * @param icon
     * @param sound
     * @param active
     * @param after
     * @param broadcastAction
     */
    public synchronized void registerLocalpush(int noticeID, String title, String msg,
            String ticker, String type, String icon, String sound, String active,
            long after, String broadcastAction) {
       LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.12)");
       // Same getPush() gate; this overload adds broadcastAction to the 2.11 fields.
       if (getPush() == PUSH_TRUE) {
           RegisterLocalPushData data = new RegisterLocalPushData();
           data.set(noticeID, title, msg, ticker, type, icon, sound, active, after, broadcastAction);
           registerLocalPush(data.getLocalPushData());
       } else {
           LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.12), isPush is false");
       }
    }

    /**
     * Register localpush.
     *
     * @param noticeID
     * @param title
     * @param msg
     * @param bigmsg
     * @param ticker
     * @param type
     * @param icon
     * @param sound
     * @param active
     * @param after
     */
    public synchronized void registerLocalpush(int noticeID, String title, String msg,
            String bigmsg, String ticker, String type, String icon, String sound, String active,
            long after) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13)");
        // Same gate. bigmsg sits fourth, between msg and ticker, and the long comes last. That is
        // what tells this overload apart from the broadcastAction one, which has the same count of
        // ten parameters but ends with the long followed by a String.
        if (getPush() == PUSH_TRUE) {
            RegisterLocalPushData data = new RegisterLocalPushData();
            data.set(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after);
            registerLocalPush(data.getLocalPushData());
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13), isPush is false");
        }
    }

    /**
     * Register localpush.
     *
     * @param noticeID
     * @param title
     * @param msg
     * @param bigmsg
     * @param ticker
     * @param type
     * @param icon
     * @param sound
     * @param active
     * @param after
     * @param broadcastAction
     */
    public synchronized void registerLocalpush(int noticeID, String title, String msg,
            String bigmsg, String ticker, String type, String icon, String sound, String active,
            long after, String broadcastAction) {
       LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 2)");
       if (getPush() == PUSH_TRUE) {
           RegisterLocalPushData data = new RegisterLocalPushData();
           // Same gate; it sets both bigmsg and broadcastAction, while the bucket fields and
           // bigpicture stay 0 and "".
           data.set(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction);
           registerLocalPush(data.getLocalPushData());
       } else {
           LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 2), isPush is false");
       }
    }

    /**
     * Register localpush.
     *
     * @param noticeID
     * @param title
     * @param msg
     * @param bigmsg
     * @param ticker
     * @param type
     * @param icon
     * @param sound
     * @param active
     * @param after
     * @param broadcastAction
     * @param buckettype
     * @param bucketsize
     */
    public synchronized void registerLocalpush(int noticeID, String title, String msg,
            String bigmsg, String ticker, String type, String icon, String sound, String active,
            long after, String broadcastAction, int buckettype, int bucketsize) {
       LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 3)");
       if (getPush() == PUSH_TRUE) {
           RegisterLocalPushData data = new RegisterLocalPushData();
           // Same gate. buckettype and bucketsize are passed as given, so a bucketsize of 0 goes
           // through; the JSON and Bundle routes instead default a missing bucketsize to 1.
           data.set(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction, buckettype, bucketsize);
           registerLocalPush(data.getLocalPushData());
       } else {
           LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 3), isPush is false");
       }
    }
    
    /**
     * Register localpush.
     *
     * @param noticeID
     * @param title
     * @param msg
     * @param bigmsg
     * @param ticker
     * @param type
     * @param icon
     * @param sound
     * @param active
     * @param after
     * @param broadcastAction
     * @param buckettype
     * @param bucketsize
     * @param bigpicture
     */
    public synchronized void registerLocalpush(int noticeID, String title, String msg,
            String bigmsg, String ticker, String type, String icon, String sound, String active,
            long after, String broadcastAction, int buckettype, int bucketsize, String bigpicture) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 4)");
        if (getPush() == PUSH_TRUE) {
            RegisterLocalPushData data = new RegisterLocalPushData();
            // The only positional overload that sets every holder field; icon_color still keeps
            // LocalPush's own default, because only the JSON and Bundle routes set it.
            data.set(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction, buckettype, bucketsize, bigpicture);
            registerLocalPush(data.getLocalPushData());
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 4), isPush is false");
        }
    }

    /**
     * Mutable holder between the positional overloads and LocalPush; each registerLocalpush call
     * builds a fresh one, so no values carry over between calls.
     */
    private class RegisterLocalPushData {
        int noticeID = 0;
        String title = "";
        String msg = "";
        String bigmsg = "";
        String ticker = "";
        String type = "";
        String icon = "";
        String sound = "";
        String active = "";
        /**
         * Defaults apply to every field a set overload does not assign: strings "", after 0,
         * buckettype and bucketsize 0. getLocalPushData copies them all, so unset fields are sent
         * with these values rather than left out.
         */
        long after = 0l;
        String broadcastAction = "";
        int buckettype = 0;
        int bucketsize = 0;
        String bigpicture = "";

        /**
         * Base setter for the nine shared fields. The wider overloads first call this one, or the
         * broadcastAction version that itself calls it, and then assign only their extra fields.
         */
        void set(int noticeID, String title, String msg, String ticker, String type, String icon, String sound, String active, long after) {
            this.noticeID = noticeID; this.title = title; this.msg = msg; this.ticker = ticker; this.type = type; this.icon = icon; this.sound = sound; this.active = active; this.after = after;
        }
        void set(int noticeID, String title, String msg, String bigmsg, String ticker, String type, String icon, String sound, String active, long after) {
            set(noticeID, title, msg, ticker, type, icon, sound, active, after);
            this.bigmsg = bigmsg;
        }
        void set(int noticeID, String title, String msg, String ticker, String type, String icon, String sound, String active, long after, String broadcastAction) {
            set(noticeID, title, msg, ticker, type, icon, sound, active, after);
            this.broadcastAction = broadcastAction;
        }
        /**
         * Goes through the broadcastAction setter first and then adds bigmsg, so ticker still
         * comes from the fifth argument, after bigmsg.
         */
        void set(int noticeID, String title, String msg, String bigmsg, String ticker, String type, String icon, String sound, String active, long after, String broadcastAction) {
            set(noticeID, title, msg, ticker, type, icon, sound, active, after, broadcastAction);
            this.bigmsg = bigmsg;
        }
        void set(int noticeID, String title, String msg, String bigmsg, String ticker, String type, String icon, String sound, String active, long after, String broadcastAction, int buckettype, int bucketsize) {
            set(noticeID, title, msg, ticker, type, icon, sound, active, after, broadcastAction);
            this.bigmsg = bigmsg; this.buckettype = buckettype; this.bucketsize = bucketsize;
        }
        void set(int noticeID, String title, String msg, String bigmsg, String ticker, String type, String icon, String sound, String active, long after, String broadcastAction, int buckettype, int bucketsize, String bigpicture) {
            set(noticeID, title, msg, ticker, type, icon, sound, active, after, broadcastAction);
            this.bigmsg = bigmsg; this.buckettype = buckettype; this.bucketsize = bucketsize; this.bigpicture = bigpicture;
        }
        /**
         * Copies all fourteen holder fields into a new LocalPush, including the defaults of fields
         * the caller never set.
         */
        LocalPush getLocalPushData() {
            LocalPush localPush = new LocalPush();
            localPush.setNoticeID(noticeID);
            localPush.setTitle(title);
            localPush.setMsg(msg);
            localPush.setBigmsg(bigmsg);
            localPush.setTicker(ticker);
            localPush.setType(type);
            localPush.setIcon(icon);
            localPush.setSound(sound);
            localPush.setActive(active);
            localPush.setAfter(after);
            localPush.setBroadcastAction(broadcastAction);
            localPush.setBuckettype(buckettype);
            localPush.setBucketsize(bucketsize);
            localPush.setBigpicture(bigpicture);
            return localPush;
        }
    }

    /**
     * Hands the local push over to PushImpl for registration.
     *
     * @param localPush
     *            local push to register
     */
    private void registerLocalPush(final LocalPush localPush) {
        // Single exit for every registerLocalpush route; the listener only logs, so the ResultAPI
        // is not checked here and callers are never told the outcome.
        PushImpl.INSTANCE.registerLocalPush(localPush, new LocalPushListener() {
            
            @Override
            public void onRegisterLocalPush(ResultAPI resultAPI, LocalPush push) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalPush, onRegisterLocalPush");
            }
        });
    }
    
   
    /**
     * Register localpush from a JSONObject.
     *
     * @param jsonObject
     *            keys: noticeID, title, msg, bigmsg, ticker, type, icon, sound,
     *            active, after, broadcastAction, buckettype, bucketsize,
     *            bigpicture, icon_color
     */
    public synchronized void registerLocalpush(JSONObject jsonObject) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject)");
        // A null object returns at once, before the getPush() check and without a skip message.
        if (jsonObject == null) {
            return;
        }

        if (getPush() == PUSH_TRUE) {
            LocalPush localPush = new LocalPush();
            try {
                LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject) setLocalPush");
                // optInt returns 0 for a missing or non-numeric noticeID. The inner catch sets 1
                // only if this step throws, which lets the remaining fields still be read.
                try { localPush.setNoticeID(jsonObject.optInt("noticeID")); } catch (Exception e) { e.printStackTrace(); localPush.setNoticeID(1); }
                // optString yields "" for a missing key, so absent text fields are sent as empty
                // strings, not left at LocalPush's defaults.
                localPush.setTitle(jsonObject.optString("title"));
                localPush.setMsg(jsonObject.optString("msg"));
                localPush.setBigmsg(jsonObject.optString("bigmsg"));
                localPush.setTicker(jsonObject.optString("ticker"));
                localPush.setType(jsonObject.optString("type"));
                localPush.setIcon(jsonObject.optString("icon"));
                localPush.setSound(jsonObject.optString("sound"));
                localPush.setActive(jsonObject.optString("active"));
                // Missing numbers default as follows: after 0, buckettype 0, bucketsize 1. The
                // positional overloads differ here, defaulting bucketsize to 0.
                localPush.setAfter(jsonObject.optLong("after", 0l));
                localPush.setBroadcastAction(jsonObject.optString("broadcastAction"));
                localPush.setBuckettype(jsonObject.optInt("buckettype", 0));
                localPush.setBucketsize(jsonObject.optInt("bucketsize", 1));
                localPush.setBigpicture(jsonObject.optString("bigpicture"));
                localPush.setIcon_color(jsonObject.optString("icon_color"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            registerLocalPush(localPush);
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject), isPush is false");
        }
    }

    /**
     * Register localpush from a Bundle.
     *
     * @param bundle
     *            same keys as the JSONObject variant
     */
    public synchronized void registerLocalpush(Bundle bundle) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(Bundle)");
        // Unlike the JSON route, absent string keys are skipped rather than set to "", so
        // LocalPush keeps its own defaults for them.
        if (getPush() == PUSH_TRUE) {
            LocalPush localPush = new LocalPush();
            // Bundle.getInt gives 0 when noticeID is missing; there is no fallback to 1 as in the
            // JSON route.
            localPush.setNoticeID(bundle.getInt("noticeID"));
            if (bundle.getString("title") != null) localPush.setTitle(bundle.getString("title"));
            if (bundle.getString("msg") != null) localPush.setMsg(bundle.getString("msg"));
            if (bundle.getString("bigmsg") != null) localPush.setBigmsg(bundle.getString("bigmsg"));
            if (bundle.getString("ticker") != null) localPush.setTicker(bundle.getString("ticker"));
            if (bundle.getString("type") != null) localPush.setType(bundle.getString("type"));
            if (bundle.getString("icon") != null) localPush.setIcon(bundle.getString("icon"));
            if (bundle.getString("sound") != null) localPush.setSound(bundle.getString("sound"));
            if (bundle.getString("active") != null) localPush.setActive(bundle.getString("active"));
            // Numeric keys use the same defaults as the JSON route: after 0, buckettype 0,
            // bucketsize 1.
            localPush.setAfter(bundle.getLong("after", 0l));
            if (bundle.getString("broadcastAction") != null) localPush.setBroadcastAction(bundle.getString("broadcastAction"));
            localPush.setBuckettype(bundle.getInt("buckettype", 0));
            localPush.setBucketsize(bundle.getInt("bucketsize", 1));
            if (bundle.getString("bigpicture") != null) localPush.setBigpicture(bundle.getString("bigpicture"));
            if (bundle.getString("icon_color") != null) localPush.setIcon_color(bundle.getString("icon_color"));

            registerLocalPush(localPush);            
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(Bundle), isPush is false");
        }
    }

    /**
     * Unregister localpush by noticeID.
     *
     * @param noticeID
     *            id of the local push to remove
     */
    public synchronized void unRegisterLocalpush(int noticeID) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterLocalpush()");
        // Not gated by getPush(), so a pending local push can be removed even while push is off.
        PushImpl.INSTANCE.unregisterLocalPush(noticeID);    
    }

    /**
     * Unregister all localpush.
     *
     */
    public synchronized void unRegisterAllLocalpush() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterAllLocalpush()");
        PushImpl.INSTANCE.unregisterAllLocalPush();    
    }

    /**
     *
     * @param pushCallback
     *            if GCMPush or LocalPush receive, This interface is called.
     */
    public synchronized void registerCallbackHandler(PushCallback pushCallback) {
        // Stores the handler in the shared static slot before the started check, so it is kept
        // even before start(); the forwarding listener is only handed to PushImpl if start() has
        // already run.
        LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler");
        this.pushCallback = pushCallback;
        if (isStarted == false) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler, Push is not started");
            return;
        }

        LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler, call sendCallback");
        // Each call after start hands PushImpl a new forwarder; because every forwarder reads the
        // same static slot, events reach whichever handler is stored at the time.
        sendCallback();
    }

    /**
     * Does nothing.
     *
     * @param pushName
     */
    public synchronized void registerUnityCallbackHandler(final String pushName) {
    }
    
    /**
     * Being static synchronized, this locks on Push.class, while the instance synchronized methods
     * lock the Push object, so the two do not exclude each other.
     */
    protected static synchronized void sendCallback() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback");
        // With no handler stored, nothing is handed to PushImpl, and events stay unforwarded until
        // sendCallback runs again with a handler set.
        if (pushCallback == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, callback is null");
            return;
        }
        // Each event reads the static pushCallback as it is when that event arrives, so a later
        // registerCallbackHandler changes who receives it, and after unRegisterCallbackHandler the
        // event is dropped.
        PushImpl.INSTANCE.sendPushCallback(new PushImpl.PushCallback() {
            
            @Override
            public void onReceivedGCMPush(int pushType, int pushId) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, onReceivedGCMPush");
                PushCallback callback = pushCallback;
                // Copying the slot to a local makes the null check and the call use the same
                // handler, even if the slot changes between them.
                if (callback != null) callback.onReceivedGCMPush(pushType, pushId);
            }
            
            @Override
            public void onReceivedLocalPush(int pushType, int pushId) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, onReceivedLocalPush");
                PushCallback callback = pushCallback;
                if (callback != null) callback.onReceivedLocalPush(pushType, pushId);
            }
        });
    }

    /**
     * unregister all callback.
     */
    public synchronized void unRegisterCallbackHandler() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterCallbackHandler");
        // Nothing is withdrawn from PushImpl; clearing the shared slot is what stops delivery.
        this.pushCallback = null;       
        if (isStarted == false) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterCallbackHandler, Push is not started");
            return;
        }
    }

    /**
     * unregister all unity callback.
     */
    public synchronized void unRegisterUnityCallbackHandler() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterUnityCallbackHandler");     
        // There is no separate Unity slot, so this clears the same handler that
        // registerCallbackHandler set.
        unRegisterCallbackHandler();
    }

    @Deprecated
    public synchronized void setOperationOnRunning(boolean operation) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationOnRunning");
        PushImpl.INSTANCE.setOperationOnRunning(operation);
    }

    /**
     * If set local push function on running, use this method.
     *
     * @param operation
     */
    public synchronized void setOperationLocalPushOnRunning(boolean operation) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationLocalPushOnRunning");
        PushImpl.INSTANCE.setOperationLocalPushOnRunning(operation);    
    }

    /**
     * If set GCMPush function on running, use this method.
     *
     * @param operation
     */
    @Deprecated
    public synchronized void setOperationGCMPushOnRunning(boolean operation) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
        // The GCM-named setter writes the remote push setting, so it and
        // setOperationRemotePushOnRunning change the same value.
        PushImpl.INSTANCE.setOperationRemotePushOnRunning(operation);  
    }

    /**
     * If set RemotePush function on running, use this method.
     *
     * @param operation
     */
    public synchronized void setOperationRemotePushOnRunning(boolean operation) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
        PushImpl.INSTANCE.setOperationRemotePushOnRunning(operation);  
    }

    /**
     *
     * @return if operation is true, return true
     */
    public synchronized boolean getOperationLocalPushOnRunning() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
        // PushImpl reports an int; only exactly 1 maps to true, and any other value maps to false.
        return PushImpl.INSTANCE.getOperationLocalPushOnRunning() == 1;    
    }

    /**
     *
     * @return if operation is true, return true
     */
    @Deprecated
    public synchronized boolean getOperationGCMPushOnRunning() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getOperationGCMPushOnRunning");
        // Reads the same remote setting as getOperationRemotePushOnRunning, with the same rule
        // that only 1 maps to true.
        return PushImpl.INSTANCE.getOperationRemotePushOnRunning() == 1;    
    }

    /**
     *
     * @return if operation is true, return true
     */
    public synchronized boolean getOperationRemotePushOnRunning() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getOperationGCMPushOnRunning");
        return PushImpl.INSTANCE.getOperationRemotePushOnRunning() == 1;    
    }

    /**
     * Registration id return
     *
     * @return registration id
     */
    public String getRegistrationId() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getRegistrationId()");
        // Returned straight from PushImpl, with no null or empty check here.
        return PushImpl.INSTANCE.getRegistrationId();
    }

    @Deprecated
    public boolean setUID(String uid) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setUID, deprecated");
        // The uid is ignored and true is returned in every case.
        return true;
    }
}
