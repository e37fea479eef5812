package co.garlador.example;

import co.garlador.garlador.EventListener;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.ReceivedShareOpenedEvent;
import co.garlador.garlador.SentShareOpenedEvent;

/**
 * The host app's listener for share links: a game would take the player to the linked level and
 * credit the friend who sent it. Here each callback is printed and counted.
 */
public class ExampleLinkListener extends EventListener {
    volatile int callbacks;

    @Override
    public void linkClicked(LinkClickedEvent event) {
        System.out.println("linkClicked: " + event);
        callbacks++;
    }

    @Override
    public void receivedShareOpened(ReceivedShareOpenedEvent event) {
        System.out.println("receivedShareOpened: " + event);
        callbacks++;
    }

    @Override
    public void sentShareOpened(SentShareOpenedEvent event) {
        System.out.println("sentShareOpened: " + event);
        callbacks++;
    }
}
