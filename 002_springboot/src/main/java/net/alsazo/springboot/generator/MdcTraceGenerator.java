package net.alsazo.springboot.generator;

/**
 * Gives the value a request filter puts into MDC under its trace key.
 */
@FunctionalInterface
public interface MdcTraceGenerator {

	String getMdcTraceValue();

}
