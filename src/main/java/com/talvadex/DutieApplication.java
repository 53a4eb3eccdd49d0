package com.talvadex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Classe principale de l'application DUTIE.
 * 
 * Cette classe constitue le point d'entrée de l'application Spring Boot.
 * Elle configure le chemin des bibliothèques natives puis démarre le contexte Spring.
 * 
 * L'application est configurée avec {@code @EnableScheduling} pour activer
 * les tâches planifiées.
 */
@SpringBootApplication
@EnableScheduling
public class DutieApplication {
    
    /**
     * Logger statique de l'application.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DutieApplication.class);
    
    /**
     * Référence au contexte applicatif Spring.
     */
    private static ConfigurableApplicationContext context;

    /**
     * Méthode principale (Entry Point) pour le lancement de l'application Java.
     * 
     * Les actions clés sont :
     * 1. Définition de la propriété Système `jna.library.path` pour que JNA
     *    sache où charger les bibliothèques natives (dossier ./CRT).
     * 2. Lancement du contexte Spring Boot via {@link SpringApplication#run}.
     * 
     * @param args Les arguments de la ligne de commande.
     * @throws Exception En cas d'erreur critique au démarrage du serveur.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("You ar using version -1.0  -21-6-2025");
        System.setProperty("jna.library.path", "./CRT");
        SpringApplication.run(DutieApplication.class, args);
    }


}
