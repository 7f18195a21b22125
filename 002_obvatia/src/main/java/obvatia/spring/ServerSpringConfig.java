package obvatia.spring;

import obvatia.bl.AbsExecutionTimeLoggerAspect;
import obvatia.bl.session.AbsNestedSessionAspect;
import obvatia.dal.AbsTransactionAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Spring configuration of the application server: the annotated components of all project
 * packages, with the transaction, nested-session and execution-time aspects applied to them.
 * Proxies are subclasses of the bean class (Main.getBean(Class) finds the beans by class, and
 * MethodObject.self reaches the exposed proxy). The components are created on first use, i.e.
 * after the application server exists (several of them reach it while they are built).
 */
@Configuration
@ComponentScan(basePackages = "obvatia", lazyInit = true)
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
public class ServerSpringConfig {

    @Bean
    public AbsTransactionAspect absTransactionAspect() {
        return new AbsTransactionAspect();
    }

    @Bean
    public AbsNestedSessionAspect absNestedSessionAspect() {
        return new AbsNestedSessionAspect();
    }

    @Bean
    public AbsExecutionTimeLoggerAspect absExecutionTimeLoggerAspect() {
        return new AbsExecutionTimeLoggerAspect();
    }
}
