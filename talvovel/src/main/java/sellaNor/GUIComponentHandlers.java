package sellaNor;

import java.awt.TextField;
import java.awt.event.KeyEvent;

public class GUIComponentHandlers
{

	public static void PortTextFieldKeyTyped(KeyEvent evt)
	{
		// allow digits 0->9 and backspace
		// disallow all others
		// limit port numbers to 5 characters
		char c = evt.getKeyChar();
		if (c >= '0' && c <= '9' || c == '\b')
		{
			// Backspace still passes at the 5-character limit, so a full field can be shortened.
			if (((TextField)evt.getComponent()).getText().length() >= 5 && c != '\b')
				evt.consume();
		}
		else
			evt.consume();
	}

}
