package com.bravitra.jamssoft.jmusic;

/*!
 *  @brief      Receives messages from the player service
 */
public interface IPlayerServiceResponsor
{
    /**
     * Delivers an event type together with two integer arguments.
     */
    void onHandleMessage( int eventType, int arg1, int arg2 );
}
