// Stand-in for the host framework's message listener, to which the server delivers its notifications.
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
