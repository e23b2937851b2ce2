/*
 * Starts the reactive application through WebLauncher.runApp and hooks into the launcher's
 * callbacks. Once startup completes it flips the FluxConfig.Ready flag that /flux/ready reports.
 * Launcher log output goes to this class's logger, and a failed start is logged as an error.
 */
package net.alsazo.springboot.example.flux;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.definition.LauncherDefinition;
import net.alsazo.springboot.launcher.WebFluxLauncher;
import net.alsazo.springboot.launcher.WebLauncher;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;

/**
 * The reactive example application. Its settings are read from flux.properties.
 */
@Slf4j
@SpringBootApplication
public class ExampleFluxApplication extends WebFluxLauncher {

	@Override
	public LauncherDefinition onDefinition(ApplicationContext applicationContext) {
		// The launcher configure step is given only the entityTrxManager bean name.
		return new LauncherDefinition().setConfigure(new LauncherDefinition.Configure().setBeans(List.of("entityTrxManager")));
	}

	@Override
	public void onLog(LauncherDefinition.Log.Type type, LauncherDefinition.Log.Level level, String message, Throwable throwable) {
		// Every message is logged at info, whatever type and level the launcher passes; the
		// throwable is handed on with it.
		log.info(message, throwable);
	}

	@Override
	public void onReady(ApplicationContext applicationContext) {
		// Until this runs, GET /flux/ready answers false.
		applicationContext.getBean(FluxConfig.Ready.class).set(true);
	}

	@Override
	public void onError(ApplicationContext applicationContext, Throwable throwable) {
		log.error("Start failed", throwable);
	}

	public static void main(String[] args) {
		// This must be set before runApp, because Spring reads spring.config.name when it builds
		// the environment.
		System.setProperty("spring.config.name", "flux");
		WebLauncher.runApp(ExampleFluxApplication.class, args);
	}

}
