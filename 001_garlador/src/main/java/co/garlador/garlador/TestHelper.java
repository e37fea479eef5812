package co.garlador.garlador;

import java.lang.annotation.*;

/** Marks a method or constructor meant only for tests. */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.CLASS)
public @interface TestHelper {}
