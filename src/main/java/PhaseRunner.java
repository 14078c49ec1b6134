/**
 * Builds a Screen on a background thread and reports progress through the shared GameCanvas.
 * startPhase records the requested phase type and bumps loadProgress around starting the thread.
 * run then creates the matching screen, adds one more to loadProgress and clears state.loading. A
 * caller should wait for loading to turn false before takePhase, which may otherwise return null
 * or a screen still being prepared.
 */
public class PhaseRunner implements Runnable
{
  GameCanvas state;
  Screen phase;
  Thread thread;
  short phaseType;

  /**
   * Clears phase first so an earlier screen is never handed out for this request; loadProgress
   * grows by three per call, two here and one at the end of run.
   */
  public void startPhase(short phase)
  {
    this.phase = null;
    phaseType = phase;
    state.loadProgress += 1;
    thread = new Thread(this);
    thread.start();
    state.loadProgress += 1;
  }

  /**
   * Drops the thread reference without waiting for the thread to finish.
   */
  public Screen takePhase()
  {
    thread = null;
    return phase;
  }

  public void run()
  {
    byte s = 0;
    // Types 3 and 4 go to the stepped branch, so their cases in this switch are never reached; a
    // type outside 0 to 5 leaves phase null yet still ends loading.
    if ((phaseType != 4) && (phaseType != 3))
    {
      switch(phaseType)
      {
      case 0: 
        phase = new InitPhase(state);
        break;
      case 1: 
        phase = new MenuScreen2(state);
        break;
      case 2: 
        phase = new IntroScreen(state);
        break;
      case 3: 
        phase = new VillageScreen(state);
        break;
      case 4: 
        phase = new TownScreen(state);
        break;
      case 5: 
        phase = new PrologueScreen(state, 1);
      }
    } 
    else 
    {
      // Town and village screens are built step by step, pausing briefly between steps.
      while (s <= 22)
      {
        // s runs from 1 to 23; steps 22 and 23 match no case but still sleep, so there are 23
        // sleeps of 5 ms in all.
        s += 1; 
        switch(s)
        {
        case 1: 
          if(phaseType == 4)
            phase = new TownScreen(state);
          else if(phaseType == 3)
            phase = new VillageScreen(state);
          break;
        case 2: 
          phase.init(); 
          break;
        case 3: 
          phase.onLeave(); 
          break;
        case 4: 
          phase.onPause(); 
          break;
        case 5: 
          phase.onResume(); 
          break;
        case 6: 
          phase.onShow(); 
          break;
        case 7: 
          phase.onHide(); 
          break;
        case 8: 
          phase.onDraw(); 
          break;
        case 9: 
          phase.onCreate(); 
          break;
        case 10: 
          phase.onDestroy(); 
          break;
        case 11: 
          phase.onUpdate(); 
          break;
        case 12: 
          phase.onReset(); 
          break;
        case 13: 
          phase.onFocus(); 
          break;
        case 14: 
          phase.onBlur(); 
          break;
        case 15: 
          phase.onKeyDown(); 
          break;
        case 16: 
          phase.onKeyUp(); 
          break;
        case 17: 
          phase.onPointerDown(); 
          break;
        case 18: 
          phase.onPointerUp(); 
          break;
        case 19: 
          phase.onPointerMove(); 
          break;
        case 20: 
          phase.onTimer(); 
          break;
        case 21: 
          phase.onSave(); 
        }
        try
        {
          Thread.sleep(5L);
        } 
        catch(InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }

    state.loadProgress += 1;
    state.loading = false;
  }

  public PhaseRunner(GameCanvas state)
  {
    this.state = state;
  }
}
