// Part of the Firebase Realtime Database stand-in (firebase-database is not served here): DataSnapshot.getValue(Class)
// mapping of plain values (Long, Double, Boolean, String, HashMap, ArrayList) to the requested type. A bean needs a
// no-argument constructor; each data key goes to the setter or public field of that name (@PropertyName, else the
// bean name: setFirstName -> firstName), skipping @Exclude; keys without one are ignored.
package com.google.firebase.database;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Mapper {

    private static final Map<Class<?>, Map<String, AccessibleObject>> PROPERTIES = new HashMap<>();

    private Mapper() {
    }

    static Object convert(Object value, Type type) {
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value == null || (type == c && !Map.class.isAssignableFrom(c) && !List.class.isAssignableFrom(c)
                && c.isInstance(value))) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (c == Long.class || c == long.class) {
                return n.longValue();
            } else if (c == Integer.class || c == int.class) {
                // A Long or Double outside the int range is silently truncated by intValue here,
                // whereas the real Firebase client throws a DatabaseException for a numeric value
                // outside the 32-bit range.
                return n.intValue();
            } else if (c == Double.class || c == double.class) {
                return n.doubleValue();
            } else if (c == Float.class || c == float.class) {
                return n.floatValue();
            }
        }
        if (c == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (c.isEnum() && value instanceof String) {
            // A string that names no constant makes Enum.valueOf throw IllegalArgumentException
            // here, whereas the real Firebase client reports a missing enum value as a
            // DatabaseException.
            return enumValue(c, (String) value);
        }
        if (c.isAssignableFrom(HashMap.class) && value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put((String) e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
            }
            return map;
        }
        if (c.isAssignableFrom(ArrayList.class) && value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(convert(item, typeArgument(type, 0)));
            }
            return list;
        }
        if (value instanceof Map && !c.isPrimitive() && !c.isInterface()) {
            return bean(c, (Map<?, ?>) value);
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to "
                + c.getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class) c, name);
    }

    private static Type typeArgument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i]
                : Object.class;
    }

    private static Object bean(Class<?> c, Map<?, ?> data) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, AccessibleObject> properties = properties(c);
            for (Map.Entry<?, ?> e : data.entrySet()) {
                AccessibleObject p = properties.get(e.getKey());
                if (p instanceof Method) {
                    Method setter = (Method) p;
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (p instanceof Field) {
                    Field field = (Field) p;
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't make a " + c.getName() + ": " + e);
        }
    }

    private static synchronized Map<String, AccessibleObject> properties(Class<?> c) {
        Map<String, AccessibleObject> properties = PROPERTIES.get(c);
        if (properties != null) {
            return properties;
        }
        properties = new HashMap<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                String name = m.getName();
                if (name.startsWith("set") && name.length() > 3 && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
                    add(properties, m, name.substring(3));
                }
            }
            for (Field f : k.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    add(properties, f, f.getName());
                }
            }
        }
        PROPERTIES.put(c, properties);
        return properties;
    }

    /** Adds a setter or field under its property name unless excluded or already taken (a setter, a subclass). */
    private static void add(Map<String, AccessibleObject> properties, AccessibleObject member, String name) {
        if (member.isAnnotationPresent(Exclude.class)) {
            return;
        }
        PropertyName annotation = member.getAnnotation(PropertyName.class);
        if (annotation != null) {
            name = annotation.value();
        } else {
            char[] chars = name.toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            name = new String(chars);
        }
        if (!properties.containsKey(name)) {
            member.setAccessible(true);
            properties.put(name, member);
        }
    }
}
