/*
 * Base of the SDK's data models (parsed replies, payloads, stored records). Its toString lists
 * the model's own fields as name=value, which is what the SDK logs for a model.
 */
package io.privonor.sdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class BasePrivonorModel {

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(field.getName()).append('=').append(field.get(this));
            } catch (IllegalAccessException e) {
                sb.append(field.getName()).append("=?");
            }
        }
        return sb.append('}').toString();
    }
}
