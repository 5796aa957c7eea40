/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an export endpoint; the maker's library handles its exceptions, nothing here does. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableExportException {
}
