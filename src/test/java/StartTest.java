/*
 * Starts the applet on a folder with no database and checks that it reports the error itself and
 * paints over its own area.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

public class StartTest
{
	@Test
	public void missingDatabaseShowsTheAppletsOwnError() throws Exception
	{
		File dir = new File("target/missing");
		dir.mkdirs();
		// The folder holds no nosuch database files, so loading fails with the message waited for
		// below.
		final AppletHost host = new AppletHost(dir.toURI().toURL(), "index1", "nosuch");
		try
		{
			host.start();
			host.waitFor("nosuch: could not read System file.");

			// The applet paints its error over its own area, wherever it stands in its parent
			final BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
			AppletHost.edt(() -> { host.applet.setLocation(60, 40); host.applet.paint(image.getGraphics()); return null; });
			assertEquals(host.applet.getBackground().getRGB(), image.getRGB(1, 1));
		}
		finally
		{
			host.stop();
		}
	}
}
