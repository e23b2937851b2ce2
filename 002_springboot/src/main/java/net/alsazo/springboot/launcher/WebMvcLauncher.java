package net.alsazo.springboot.launcher;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * Base class for application launcher.<br>
 * <br>
 * Example:
 * <pre>
 * &#64;SpringBootApplication
 * &#64;ServletComponentScan
 * public class Launcher extends WebMvcLauncher {
 *    <span color="green">// Required</span> 
 *    protected Class&lt;? extends WebLauncher&gt; source() {
 *      return Launcher.class;
 *    }
 * 
 *    public static void main(String[] args) {
 *      WebLauncher.runApp(Launcher.class, args);
 *    }
 * }
 * </pre>
 */
public abstract class WebMvcLauncher extends SpringBootServletInitializer implements WebLauncher {
		
	/**
	 * This path is used when deployed to an external servlet container, where runApp is not
	 * called, so the source class must come from source().
	 */
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
		return builder.sources(source());
	}
	
	protected abstract Class<? extends WebLauncher> source();
	
}
