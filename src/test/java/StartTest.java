import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest
{
	@Test
	public void missingDatabaseShowsTheAppletsOwnError() throws Exception
	{
		File dir = new File("target/missing");
		dir.mkdirs();
		AppletHost host = new AppletHost(dir.toURI().toURL(), "index1", "nosuch");
		try
		{
			host.start();
			host.waitFor("nosuch: could not read System file.");
		}
		finally
		{
			host.stop();
		}
	}
}
