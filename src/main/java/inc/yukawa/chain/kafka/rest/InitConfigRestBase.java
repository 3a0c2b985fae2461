/*
 * Exposes HTTP endpoints that list the injected init configurations by name and run their doInit,
 * either for all of them or for those matching a name. The inits run within the request, in list
 * order.
 */
package inc.yukawa.chain.kafka.rest;

import inc.yukawa.chain.kafka.config.InitConfigBase;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class InitConfigRestBase {

    private static final Logger LOG = LoggerFactory.getLogger(InitConfigRestBase.class);
    private final List<InitConfigBase> configs;

    public InitConfigRestBase(List<InitConfigBase> configs) {
        this.configs = configs;
    }


    @GetMapping(path = "/list")
    @ResponseBody
    public List<String> listConfigs() {
        LOG.info("[{}] listConfigs", getClass().getSimpleName());
        return configs.stream()
                .map(InitConfigBase::getName)
                .collect(Collectors.toList());
    }

    @PostMapping(path = "/all")
    @ResponseBody
    public void initAll() {
        LOG.info("[{}] initAll: {}", getClass().getSimpleName(), configs);
        // Runs every config in list order. An exception from one stops the rest and fails the
        // request.
        configs
                .forEach(InitConfigBase::doInit);
    }

    @PostMapping(path = "/{name}")
    @ResponseBody
    public void initByName(@PathVariable("name") String name) {
        LOG.info("[{}] initByName: {}", getClass().getSimpleName(), name);
        // Name matching ignores case and runs every match. An unknown name runs nothing and still
        // returns normally.
        configs.stream()
                .filter(c -> name.equalsIgnoreCase(c.getName()))
                .forEach(InitConfigBase::doInit);
    }
}
