// Stand-in for the simple event bus's subscriber annotation: marks a one-parameter method
// (any visibility) that EventBus calls with posted events of that parameter's type.
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
}
