package obvatia.spring;

import obvatia.bl.Main;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Fills the collaborator fields of the server objects from the Spring context: every field that
 * is still null and whose type is a project type (obvatia.*) served by exactly one singleton bean
 * (persistence delegates IPD..., services, managers) gets that bean. A field type served by more
 * than one bean takes the bean named like the field. As a bean post-processor it does this for
 * every bean of the context; injectDependencies does it for objects created outside of it (the
 * application server).
 */
@Component
public class DependencyInjector implements InstantiationAwareBeanPostProcessor, BeanFactoryAware {

    private static final Logger log = Logger.getLogger(DependencyInjector.class);

    private static final String PROJECT_PACKAGE = "obvatia.";

    private ListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // With a factory that cannot list its beans, beanFactory stays null and
        // postProcessProperties injects nothing.
        if (beanFactory instanceof ListableBeanFactory) {
            this.beanFactory = (ListableBeanFactory) beanFactory;
        }
    }

    @Override
    public PropertyValues postProcessProperties(PropertyValues pvs, Object bean, String beanName) throws BeansException {
        // Beans of library classes are left to Spring alone.
        if (beanFactory != null && bean.getClass().getName().startsWith(PROJECT_PACKAGE)) {
            inject(bean, beanFactory);
        }
        return pvs;
    }

    /**
     * Injects the collaborators of an object created outside of the context, from the context of
     * the server (Main.applicationContext).
     */
    public static void injectDependencies(Object target) {
        // An ApplicationContext is a ListableBeanFactory, so it serves the same lookup as the bean
        // factory.
        ApplicationContext context = Main.applicationContext;
        if (context == null) {
            throw new IllegalStateException("The Spring context of the server is not created");
        }
        inject(target, context);
    }

    private static void inject(Object target, ListableBeanFactory factory) {
        // Goes up the class chain so fields declared in project superclasses are filled too;
        // subclass fields come first.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || type.isPrimitive() || type.isArray()
                        || !type.getName().startsWith(PROJECT_PACKAGE)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // A field that is already set (by @Autowired, a constructor or an earlier
                    // pass) is kept, so injecting an object twice changes nothing.
                    if (field.get(target) != null) {
                        continue;
                    }
                    // For a field the target itself could fill, a normal lookup would ask for the
                    // bean that is being created.
                    Object bean = type.isAssignableFrom(target.getClass()) ? selfIfOnlyBean(target, type, factory)
                            : findBean(factory, type, field.getName());
                    if (bean != null) {
                        field.set(target, bean);
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    // A failure on one field is logged, and the remaining fields are still tried.
                    log.warn("Cannot inject " + c.getSimpleName() + "." + field.getName() + ": " + e);
                }
            }
        }
    }

    /**
     * A field of the object's own type (a service calling itself through its collaborator field,
     * e.g. contractService inside ContractService) gets the object itself when it is the only
     * singleton bean of that type; the bean is not looked up, as it is being created.
     */
    private static Object selfIfOnlyBean(Object target, Class<?> type, ListableBeanFactory factory) {
        // Singletons only, without eager init, so this check creates no bean.
        String[] names = factory.getBeanNamesForType(type, false, false);
        // Null when the type has several beans or the single bean is of another class; the field
        // then stays null.
        return names.length == 1 && factory.isSingleton(names[0]) && target.getClass().equals(factory.getType(names[0])) ? target : null;
    }

    private static Object findBean(ListableBeanFactory factory, Class<?> type, String fieldName) {
        // Singletons only, but eager init is allowed, so a lazy bean may be created here.
        String[] names = factory.getBeanNamesForType(type, false, true);
        if (names.length == 1) {
            // With one candidate the bean name is not compared with the field name.
            return factory.getBean(names[0]);
        }
        if (names.length > 1) {
            // With several candidates, the first name equal to the field name or to the
            // decapitalized type name wins. For example, ContractService gives "contractService";
            // names starting with two capitals are kept, so IPDEmployee stays "IPDEmployee".
            String byType = Introspector.decapitalize(type.getSimpleName());
            for (String name : names) {
                if (name.equals(fieldName) || name.equals(byType)) {
                    return factory.getBean(name);
                }
            }
        }
        // No candidate, or none with a matching name: the field is left null.
        return null;
    }
}
