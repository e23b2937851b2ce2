/*
 * Sample request bean whose fields carry Bean Validation constraints; InitHandlerImpl fills it,
 * sends it and checks it.
 */
package net.alsazo.springboot.init;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class InitRequest {

	@NotBlank
	@Pattern(regexp = "init string")
	@Getter @Setter private String initString;
	
	@Min(10)
	@Max(20)
	@Getter @Setter private int initNumber;
	
	@Valid
	@Getter @Setter private InitEnum initEnum;
	
	@NotNull
	@Getter @Setter private BigDecimal initBigDecimal;
	
}
