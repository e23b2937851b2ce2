package net.alsazo.springboot.example;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.definition.LauncherDefinition;
import net.alsazo.springboot.launcher.WebLauncher;
import net.alsazo.springboot.launcher.WebMvcLauncher;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * The servlet example application: a user of the library extends WebMvcLauncher and declares the
 * library's beans itself (see ExampleConfig and the configurations beside it).
 */
@Slf4j
@SpringBootApplication
@ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = "net\\.alsazo\\.springboot\\.example\\.flux\\..*"))
public class ExampleMvcApplication extends WebMvcLauncher {

	@Override
	protected Class<? extends WebLauncher> source() {
		return ExampleMvcApplication.class;
	}

	/**
	 * The listed beans are configured first, one by one in this order (the entity registry before the
	 * beans that read the database); every other BeanConfigure bean follows in parallel.
	 */
	@Override
	public LauncherDefinition onDefinition(ApplicationContext applicationContext) {
		return new LauncherDefinition().setConfigure(new LauncherDefinition.Configure().setBeans(List.of("startBean", "entityTrxManager", "singleAuditHandler", "multiAuditHandler", "schedulerHandler", "redisExampleData")));
	}

	@Override
	public void onLog(LauncherDefinition.Log.Type type, LauncherDefinition.Log.Level level, String message, Throwable throwable) {
		ExampleConfig.log(log, level, message, throwable);
	}

	@Override
	public void onReady(ApplicationContext applicationContext) {
		applicationContext.getBean(ExampleConfig.Events.class).add("ready");
	}

	@Override
	public void onError(ApplicationContext applicationContext, Throwable throwable) {
		log.error("Start failed", throwable);
	}

	public static void main(String[] args) {
		WebLauncher.runApp(ExampleMvcApplication.class, args);
	}

}
