/*
 * Bean-validated warm-up payload; InitHandlerImpl fills it with values passing every constraint,
 * then sends it as JSON and validates it.
 */
package net.alsazo.springboot.init;

import java.math.BigDecimal;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class InitRequest {
	
	@NotBlank
	@Pattern(regexp = "init string")
	private String initString;
	
	/**
	 * Inclusive range; the sample's 15 passes.
	 */
	@Min(10)
	@Max(20)
	private int initNumber;
	
	@Valid
	private InitEnum initEnum;
	
	@NotNull
	private BigDecimal initBigDecimal;

}
