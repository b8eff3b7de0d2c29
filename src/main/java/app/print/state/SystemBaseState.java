package app.print.state;

import android.os.Message;
import app.print.SystemStateMachine;
import app.print.machine.StateBase;

/**
 * The abstract base class of the system states, which holds the system state machine
 *
 */
public abstract class SystemBaseState extends StateBase
{

    protected SystemStateMachine systemStateMachine = null;


    protected SystemBaseState( SystemStateMachine systemStateMachine )
    {
        this.systemStateMachine = systemStateMachine;
        // This makes app, owner and systemStateMachine point to the same object.
        app = owner = systemStateMachine;
    }


    // identify if message should be prevented from processing
    @Override
    protected boolean isIgnoredMessage ( Message message )
    {
        boolean ret = false;
        // Codes 12770, 12771 and 12772 are ignored; every other code passes.
        switch ( message.what )
        {
            case 12770 :
            case 12771 :
            case 12772 :
                ret = true;
                break;
            default :
        }
        return ret;
    }

    public boolean hasStateMachine()
    {
        boolean ret = true;
        if ( systemStateMachine == null )
        {
            logMisc( getClass().getSimpleName() + " ERROR systemStateMachine is null" );
            ret = false;
        }
        return ret;
    }


}
