/*
 * Pairs a Relay with a mutable open flag. The relay grid holds one per relay and flips the flag
 * while that relay is being switched, so its cell redraws.
 */
package at.ekey.oem.gui.screens.maintabactivity;

import at.ekey.oem.data.Relay;

class OpenRelayItem
{
    private Relay mRelay;
    private boolean mOpen;

    public Relay getRelay()
    {
        return mRelay;
    }

    public void setRelay(Relay mRelay)
    {
        this.mRelay = mRelay;
    }

    public boolean isOpen()
    {
        return mOpen;
    }

    public void setOpen(boolean mOpen)
    {
        this.mOpen = mOpen;
    }

    public OpenRelayItem(Relay relay, boolean isOpen)
    {
        this.mRelay = relay;
        this.mOpen = isOpen;
    }
}
