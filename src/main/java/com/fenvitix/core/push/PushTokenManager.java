package com.fenvitix.core.push;

import com.fenvitix.core.interfaces.INewToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each new push token to every listener. */
public class PushTokenManager {
    private static final PushTokenManager INSTANCE = new PushTokenManager();
    private final List<INewToken> listeners = new CopyOnWriteArrayList<>();

    public static PushTokenManager getInstance() {
        return INSTANCE;
    }

    public void addTokenListener(INewToken listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void onNewToken(String token) {
        for (INewToken listener : listeners) listener.onNewToken(token);
    }
}
