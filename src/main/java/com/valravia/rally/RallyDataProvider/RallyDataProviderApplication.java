/*
 * Starts the Spring Boot application that hosts the data endpoints, scanning for components from
 * this package downward.
 */
package com.valravia.rally.RallyDataProvider;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RallyDataProviderApplication {

	public static void main(String[] args) {
		SpringApplication.run(RallyDataProviderApplication.class, args);
	}

}
