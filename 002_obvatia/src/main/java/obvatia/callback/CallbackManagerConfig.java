package obvatia.callback;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Makes the process's callback manager the bean of ICallbackManager, so that the clients' calls
 * through the remote bridge (which look their target up by interface) poll the progress that the
 * jobs of this server report. It is the primary one: the server manager implements the interface
 * too (for the server window's bridge).
 */
@Configuration
public class CallbackManagerConfig {

    /**
     * Returns the process singleton. The bean and code calling getInstance directly therefore
     * share one state.
     */
    @Bean
    @Primary
    public ICallbackManager callbackManager() {
        return CallbackManager.getInstance();
    }
}
