/*
 * Assigns one of three predefined AWT cursors to a component by numeric code and returns that same
 * component.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;

class fisCursor extends Container
{Cursor ptrCursor=Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
 Cursor handCursor=Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
 Cursor waitCursor=Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

 /**
  * Code 0 gives the default pointer, 1 the hand and 2 the wait cursor; any other code leaves the
  * component's cursor unchanged.
  */
 public synchronized Component add(Component comp,int cursorType)
 {switch(cursorType)
  {case 0:
    comp.setCursor(ptrCursor);
   break;

   case 1:
    comp.setCursor(handCursor);
   break;

   case 2:
    comp.setCursor(waitCursor);
   break;
  }
  return comp;
 }
}
