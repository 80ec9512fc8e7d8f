/*
 * Follows two pointers through a touch stream and reports a two-finger gesture to a
 * GestureListener. onTouch must receive every event from ACTION_DOWN on. It picks a primary and a
 * secondary pointer id and keeps its own copies of the event where the gesture began and of the
 * latest event. From these, updateFromEvent derives the span vector, the focus midpoint and the
 * summed pressures, and the getters compute the span lengths and scale factor lazily. A gesture is
 * in progress only when onGestureStart returns true, and pointers joining or leaving end it and
 * may start a new one.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.view.MotionEvent;
import android.view.View;

class TwoFingerGestureDetector
{
    private final GestureListener listener;
    /**
     * Vector from the primary to the secondary pointer in the latest event; zeroed before each
     * update and left zero if a pointer is missing.
     */
    private TouchVector spanVector;
    private float focusX;
    private float focusY;
    /**
     * The span lengths and the scale factor use -1 to mean not yet computed since the last
     * updateFromEvent.
     */
    private float startSpan;
    private float currentSpan;
    private float scaleFactor;
    private float startDeltaX;
    private float startDeltaY;
    /**
     * Sum of both pointers' pressures at the start event and now; their ratio gates updates.
     */
    private float startPressure;
    private float currentPressure;
    private float deltaX;
    private float deltaY;
    /**
     * Copies obtained with MotionEvent.obtain that this detector owns and must recycle.
     */
    private MotionEvent startEvent;
    private MotionEvent prevEvent;
    private boolean gestureStarted;
    /**
     * True while only one finger is tracked, or after the primary was replaced on a lift; decides
     * which old pointer stays primary when a new finger lands during a gesture.
     */
    private boolean firstPointerDown;
    private int primaryPointerId;
    private int secondaryPointerId;
    /**
     * Set when a tracked pointer cannot be found; all events are then ignored until the next
     * ACTION_DOWN resets it.
     */
    private boolean pointersLost;

    TwoFingerGestureDetector(GestureListener listener)
    {
        this.listener = listener;
        this.spanVector = new TouchVector();
    }

    // Returns the index of a pointer that is neither the given pointer nor the excluded index, or -1.
    private int findOtherPointer(MotionEvent event, int pointerId, int excludedIndex)
    {
        int pointerCount = event.getPointerCount();
        // An unknown id gives index -1, which matches no index, so only excludedIndex is skipped.
        int pointerIndex = event.findPointerIndex(pointerId);
        for (int j = 0; j < pointerCount; ++j)
        {
            if ((j != excludedIndex) && (j != pointerIndex))
                return j;
        }
        return -1;
    }

    private float getCurrentSpan()
    {
        // Computed once per update from the latest deltas and cached: deltas of 30 and 40 give 50.
        if (this.currentSpan == -1.0F){
            this.currentSpan = (float)Math.sqrt(this.deltaX * this.deltaX + this.deltaY * this.deltaY);
            return this.currentSpan;
        }

        return currentSpan;
    }

    private float getStartSpan()
    {
        if (this.startSpan == -1.0F){
            this.startSpan = ((float)Math.sqrt(this.startDeltaX * this.startDeltaX + this.startDeltaY * this.startDeltaY));
            return this.startSpan;
        }

        return this.startSpan;
    }

    /**
     * Drops the owned event copies and clears the pointer ids, the started flag and the lost flag;
     * firstPointerDown is kept.
     */
    private void reset()
    {
        if (this.startEvent != null)
        {
            this.startEvent.recycle();
            this.startEvent = null;
        }
        if (this.prevEvent != null)
        {
            this.prevEvent.recycle();
            this.prevEvent = null;
        }
        this.gestureStarted = false;
        this.primaryPointerId = -1;
        this.secondaryPointerId = -1;
        this.pointersLost = false;
    }

    private void updateFromEvent(View view, MotionEvent event)
    {

        if (this.prevEvent != null)
        {
            this.prevEvent.recycle();
        }
        // Keeps a private copy because the framework may reuse the event after dispatch.
        this.prevEvent = MotionEvent.obtain(event);
        float unset = -1.0F;
        this.currentSpan = unset;
        this.startSpan = unset;
        this.scaleFactor = unset;
        this.spanVector.set(0.0F, 0.0F);
        MotionEvent start = this.startEvent;
        // Indices are looked up per event, since a pointer's index can differ between events while
        // its id stays the same.
        int startPrimaryIndex = start.findPointerIndex(this.primaryPointerId);
        int startSecondaryIndex = start.findPointerIndex(this.secondaryPointerId);
        int primaryIndex = event.findPointerIndex(this.primaryPointerId);
        int secondaryIndex = event.findPointerIndex(this.secondaryPointerId);
        // If either tracked pointer is missing from the start or the current event, processing
        // stops: the gesture is ended if it had begun, and the other fields keep their previous
        // values.
        if ((startPrimaryIndex < 0) || (startSecondaryIndex < 0) || (primaryIndex < 0) || (secondaryIndex < 0))
        {
            this.pointersLost = true;
            if (this.gestureStarted)
                this.listener.onGestureEnd(view, this);
            return;
        }
        float startPrimaryX = start.getX(startPrimaryIndex);
        float startPrimaryY = start.getY(startPrimaryIndex);
        float startSecondaryX = start.getX(startSecondaryIndex);
        float startSecondaryY = start.getY(startSecondaryIndex);
        float primaryX = event.getX(primaryIndex);
        float primaryY = event.getY(primaryIndex);
        float secondaryX = event.getX(secondaryIndex);
        float secondaryY = event.getY(secondaryIndex);
        float spanX = secondaryX - primaryX;
        float spanY = secondaryY - primaryY;
        this.spanVector.set(spanX, spanY);
        this.startDeltaX = (startSecondaryX - startPrimaryX);
        this.startDeltaY = (startSecondaryY - startPrimaryY);
        this.deltaX = spanX;
        this.deltaY = spanY;
        // Focus is the midpoint: pointers at (100, 200) and (300, 200) give span (200, 0) and
        // focus (200, 200).
        this.focusX = (primaryX + spanX * 0.5F);
        this.focusY = (primaryY + spanY * 0.5F);
        long eventTime = event.getEventTime();
        long startTime = start.getEventTime();

        float pressure = event.getPressure(primaryIndex) + event.getPressure(secondaryIndex);
        this.currentPressure = pressure;

        pressure = start.getPressure(startPrimaryIndex) + start.getPressure(startSecondaryIndex);
        this.startPressure = pressure;
    }

    TouchVector getSpanVector()
    {
        return this.spanVector;
    }

    float getFocusX()
    {
        return this.focusX;
    }

    float getFocusY()
    {
        return this.focusY;
    }

    /**
     * Ratio of the current span to the span at the start event: fingers 100 px apart at the start
     * and 150 px now give 1.5.
     */
    float getScaleFactor()
    {
        if (this.scaleFactor == -1.0F)
            this.scaleFactor = (getCurrentSpan() / getStartSpan());
        return this.scaleFactor;
    }

    boolean isInProgress()
    {
        return this.gestureStarted;
    }

    /**
     * Returns false only while pointers are lost; every other event is reported handled.
     */
    boolean onTouch(View view, MotionEvent event)
    {
        boolean handled = false;
        // The raw action codes 0, 1 and 5 are ACTION_DOWN, ACTION_UP and ACTION_POINTER_DOWN.
        int i = event.getActionMasked();
        if (i == 0)
            reset();
        if (this.pointersLost)
        {
            return handled;
        }
        // Before a gesture starts, a first finger becomes the primary, a second finger starts the
        // gesture, and lifting the last finger resets.
        if (!this.gestureStarted)
        {
            if (i == 5)
            {
                if (this.startEvent != null)
                    this.startEvent.recycle();
                this.startEvent = MotionEvent.obtain(event);
                int k = event.getActionIndex();
                int m = event.findPointerIndex(this.primaryPointerId);
                i = event.getPointerId(k);
                this.secondaryPointerId = i;
                // The new finger is the secondary; the primary is kept if it is still down and
                // differs from it, otherwise another pointer in the event takes its place.
                if ((m < 0) || (m == k))
                {
                    i = findOtherPointer(event, i, -1);
                    this.primaryPointerId = event.getPointerId(i);
                }
                this.firstPointerDown = false;
                updateFromEvent(view, event);
                // The listener decides whether the gesture begins; if it declines, the next
                // pointer-down tries again.
                boolean started = this.listener.onGestureStart(view, this);
                this.gestureStarted = started;
            } else if (i == 0)
            {
                this.primaryPointerId = event.getPointerId(0);
                this.firstPointerDown = true;
            } else if (i == 1)
            {
                reset();
            }
            handled = true;
            return handled;
        }
        if (i == 1)
        {
            reset();
            handled = true;
            return handled;
        }
        switch(i){
            case MotionEvent.ACTION_MOVE:

                updateFromEvent(view, event);
                // Updates are forwarded only while the combined pressure stays above 0.67 of the
                // start pressure: 1.0 at the start and 0.6 now skips the listener.
                float pressureRatio = this.currentPressure / this.startPressure;
                if (pressureRatio > 0.67F && this.listener.onGestureUpdate(view, this)) {
                    // An accepted update rebases the start event, so the next scale factor is
                    // measured from this event rather than from where the gesture began.
                    this.startEvent.recycle();
                    this.startEvent = MotionEvent.obtain(event);
                }
                handled = true;
                return handled;

            case MotionEvent.ACTION_CANCEL:
                // Cancel ends and clears the gesture, then falls through to the common return.
                this.listener.onGestureEnd(view, this);
                reset();
                break;

                // A third finger restarts the gesture: the old gesture ends, the new finger
                // becomes the secondary, and the primary is the old primary when firstPointerDown
                // is set, otherwise the old secondary.
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.listener.onGestureEnd(view, this);
                    int oldPrimaryId = this.primaryPointerId;
                    i = this.secondaryPointerId;
                    reset();
                    this.startEvent = MotionEvent.obtain(event);
                    if (this.firstPointerDown)
                        i = oldPrimaryId;
                    this.primaryPointerId = i;
                    i = event.getActionIndex();
                    i = event.getPointerId(i);
                    this.secondaryPointerId = i;
                    this.firstPointerDown = false;
                    // Falls back to another pointer if the chosen primary is gone or equals the
                    // new finger.
                    if ((event.findPointerIndex(this.primaryPointerId) < 0) || (this.primaryPointerId == this.secondaryPointerId))
                    {
                        i = findOtherPointer(event, i, -1);
                        this.primaryPointerId = event.getPointerId(i);
                    }
                    updateFromEvent(view, event);
                    boolean started = this.listener.onGestureStart(view, this);
                    this.gestureStarted = started;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    i = event.getPointerCount();
                    int j = event.getActionIndex();
                    int m = event.getPointerId(j);
                    // With more than two fingers down, a lifted tracked pointer is swapped for
                    // another one still down and the gesture restarts; if none is found, the
                    // gesture ends as below.
                    if (i > 2)
                    {
                        if (m == this.primaryPointerId)
                        {
                            i = findOtherPointer(event, this.secondaryPointerId, j);
                            if (i < 0)
                            {
                                handled = true;
                            } else
                            {
                                this.listener.onGestureEnd(view, this);
                                this.primaryPointerId = event.getPointerId(i);
                                this.firstPointerDown = true;
                                this.startEvent.recycle();
                                this.startEvent = MotionEvent.obtain(event);
                                updateFromEvent(view, event);
                                started = this.listener.onGestureStart(view, this);
                                this.gestureStarted = started;
                            }
                        } else if (m == this.secondaryPointerId)
                        {
                            i = findOtherPointer(event, this.primaryPointerId, j);
                            if (i < 0)
                            {
                                handled = true;
                            } else
                            {
                                this.listener.onGestureEnd(view, this);
                                this.secondaryPointerId = event.getPointerId(i);
                                this.firstPointerDown = false;
                                this.startEvent.recycle();
                                this.startEvent = MotionEvent.obtain(event);
                                updateFromEvent(view, event);
                                started = this.listener.onGestureStart(view, this);
                                this.gestureStarted = started;
                            }
                        }
                        // After any lift with more than two fingers, the start event is rebased to
                        // this event.
                        this.startEvent.recycle();
                        this.startEvent = MotionEvent.obtain(event);
                        updateFromEvent(view, event);
                    } else
                    {
                        // With two fingers or fewer, the gesture cannot continue.
                        handled = true;
                    }
                    // Ending: the focus is set to the finger that remains, the listener is told,
                    // and that finger becomes the primary so a new finger can start a fresh
                    // gesture.
                    if (handled)
                    {
                        updateFromEvent(view, event);
                        int remainingId = this.primaryPointerId;
                        if (m == remainingId)
                            remainingId = this.secondaryPointerId;
                        i = event.findPointerIndex(remainingId);
                        this.focusX = event.getX(i);
                        this.focusY = event.getY(i);
                        this.listener.onGestureEnd(view, this);
                        reset();
                        this.primaryPointerId = remainingId;
                        this.firstPointerDown = true;
                    }
                }
                handled = true;
                return handled;
    }

    /**
     * Lets listeners skip onGestureEnd; onGestureStart and onGestureUpdate must still be
     * implemented.
     */
    static abstract class GestureListenerAdapter implements GestureListener
    {
        @Override
        public void onGestureEnd(View view, TwoFingerGestureDetector detector)
        {
        }
    }

    interface GestureListener
    {
        boolean onGestureStart(View view, TwoFingerGestureDetector detector);

        boolean onGestureUpdate(View view, TwoFingerGestureDetector detector);

        void onGestureEnd(View view, TwoFingerGestureDetector detector);
    }
}
