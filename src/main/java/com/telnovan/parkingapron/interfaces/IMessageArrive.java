/*
 * Callback for two kinds of text message: received messages and command messages.
 */
package com.telnovan.parkingapron.interfaces;

public interface IMessageArrive {
    void receiveMessageArrive(String message);

    void commandMessageArrive(String message);

}
